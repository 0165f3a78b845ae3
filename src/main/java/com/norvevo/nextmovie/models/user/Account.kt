/*
 * The account as the backend sends it; a null role or the role "guest" counts as logged out, and a
 * non-null sub makes it VIP.
 */
package com.norvevo.nextmovie.models.user

import androidx.annotation.Keep

@Keep
data class Account(
    val role: String?,
    val mobile: String?,
    val username: String?,
    val bio: String?,
    val fullName: String?,
    val invited_by_username: String?,
    val sub: Any?,
    val subEndTime: String?,
    val email: String?,
    val avatar: String?,
)
