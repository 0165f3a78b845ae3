/*
 * Holds search criteria as read-only nullable values, with country and genre given as Int ids
 * rather than objects.
 */
package com.norvevo.nextmovie.models.movie.search

import androidx.annotation.Keep

@Keep
data class SearchBody(
    val country_id: Int?,
    val genre_id: Int?,
    val order: String?,
    val order_by: String?,
    val title: String?,
    val type: String?,
)
