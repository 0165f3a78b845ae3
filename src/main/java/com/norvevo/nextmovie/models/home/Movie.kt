/*
 * Models of a movie in lists and of the genres, countries and stars it can be browsed by, all kept
 * from code shrinking by @Keep.
 */
package com.norvevo.nextmovie.models.home

import androidx.annotation.Keep

@Keep
data class Movie(
    val id: Int,
    val title: String,
    val type: String?,
    val poster: String?,
    val year: Int?,
    val imdb_rating: Double?,
)

@Keep
data class Genre(val id: Int, val title: String)

@Keep
data class Country(val id: Int, val title: String)

@Keep
data class Star(val id: Int, val name: String, val image: String?)
