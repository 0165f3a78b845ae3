/*
 * A season of a series and the episodes it holds, each with an id and a title.
 */
package com.norvevo.nextmovie.models.movie.season

import androidx.annotation.Keep

@Keep
data class Episode(val id: Int, val title: String)

@Keep
data class Season(val id: Int, val title: String, val episodes: List<Episode>)
