/*
 * Wraps a single download flag; equality and copy come from the data class.
 */
package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep

@Keep
data class ViewBody(val download:Boolean)
