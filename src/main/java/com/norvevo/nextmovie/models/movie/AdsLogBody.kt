/*
 * Holds one ad event record: an event name, a uuid and an optional description.
 */
package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep

@Keep
data class AdsLogBody(
    val event: String,
    val uuid: String,
    val description: String?,
)
