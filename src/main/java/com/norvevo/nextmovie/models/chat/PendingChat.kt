package com.norvevo.nextmovie.models.chat

import androidx.annotation.Keep

/** A movie request waiting to be sent in the chat. */
@Keep
data class PendingChat(val text: String)
