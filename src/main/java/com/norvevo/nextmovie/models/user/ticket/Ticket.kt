/*
 * A support ticket as listed or created through AccountApi.
 */
package com.norvevo.nextmovie.models.user.ticket

import androidx.annotation.Keep

@Keep
data class Ticket(val id: Int, val text: String, val status: String?)
