/*
 * The home screen payload: slides of genres, countries, stars and movie groups, plus optional
 * banners and other settings.
 */
package com.norvevo.nextmovie.models.home

import androidx.annotation.Keep

@Keep
data class HomeData(
    val slides: Slides,
    val banners: List<Banner>?,
    val downloads: String?,
    val ads: String?,
    val close_app: Boolean?,
)

@Keep
data class Slides(
    val pass: Boolean,
    val genres: List<Genre>,
    val countries: List<Country>,
    val stars: List<Star>,
    val movies: List<MovieGroup>,
)

/**
 * A group of movies with its id and name.
 */
@Keep
data class MovieGroup(val id: Int, val name: String, val items: List<Movie>)

@Keep
data class Banner(val image_url: String?, val title: String?, val link: String?, val imgb64val: String?)
