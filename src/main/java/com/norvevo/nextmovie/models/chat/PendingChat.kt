package com.norvevo.nextmovie.models.chat

import androidx.annotation.Keep

/** A movie request waiting to be sent in the chat; also the body that sends it. */
@Keep
data class PendingChat(val text: String)

/** A sent movie request and the backend's reply to it. */
@Keep
data class ChatMessage(val id: Int, val text: String, val reply: String?)
