package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.movie.season.Season

@Keep
data class MovieDetails(
    val id: Int,
    val year: Int?,
    val imdb_rating: Double?,
    val description: String?,
    val trailer: String?,
    val genres: List<Genre>?,
    val seasons: List<Season>?,
)

/** latest_view: where the user stopped last in this movie or series. */
@Keep
data class LinksObj(val links: List<Link>, val latest_view: LatestView?)
