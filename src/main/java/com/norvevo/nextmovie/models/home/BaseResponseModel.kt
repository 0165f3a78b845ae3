/*
 * Two response payloads: a generic data-and-message shape, and the answer of the version check.
 */
package com.norvevo.nextmovie.models.home

import androidx.annotation.Keep

@Keep
data class BaseResponseModel(val data: Any?, val message: String?)

@Keep
data class CheckVersionResponse(val type: String?, val latest_version: String?, val update_link: String?)
