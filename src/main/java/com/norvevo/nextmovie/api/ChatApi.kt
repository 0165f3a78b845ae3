/*
 * Declares two chat endpoints on one path: GET lists the requests with their replies, and POST
 * sends a PendingChat and answers with the stored message.
 */
package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.chat.ChatMessage
import com.norvevo.nextmovie.models.chat.PendingChat
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ChatApi {
    @GET("chat")
    suspend fun messages(): Envelope<List<ChatMessage>>

    @POST("chat")
    suspend fun send(@Body request: PendingChat): Envelope<ChatMessage>
}
