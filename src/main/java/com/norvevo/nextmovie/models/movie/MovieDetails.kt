package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.movie.season.Season

/** A movie or series with what its details screen shows; rating is the users' average, seasons only for series. */
@Keep
data class MovieDetails(
    val id: Int,
    val year: Int?,
    val imdb_rating: Double?,
    val description: String?,
    val trailer: String?,
    val genres: List<Genre>?,
    val rating: Double?,
    val seasons: List<Season>?,
)

/** The links of a movie or an episode, and where the user stopped last in that movie or series. */
@Keep
data class LinksObj(val links: List<Link>, val latest_view: LatestView?)
