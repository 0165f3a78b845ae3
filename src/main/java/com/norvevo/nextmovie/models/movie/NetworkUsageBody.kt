/*
 * Pairs a link_id and seek_position with a size held as a Long.
 */
package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep

@Keep
data class NetworkUsageBody(
    val link_id: Int,
    val seek_position: Int,
    val size:Long,
)
