/*
 * Declares the account endpoints as Retrofit suspend functions: the login steps, the profile and
 * avatar, reminders, support tickets, plans and purchase. Each answer comes wrapped in Envelope.
 * The small types at the end are the payloads of the login, profile and plans calls.
 */
package com.norvevo.nextmovie.api

import androidx.annotation.Keep
import com.norvevo.nextmovie.models.user.Account
import com.norvevo.nextmovie.models.user.ticket.Ticket
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountApi {
    /**
     * Both login steps answer with Auth, the shape that carries the registered flag, resend wait
     * and token.
     */
    @POST("auth/otp")
    suspend fun sendOtp(@Body body: Map<String, String>): Envelope<Auth>

    @POST("auth/confirm")
    suspend fun confirm(@Body body: Map<String, String>): Envelope<Auth>

    @POST("auth/name")
    suspend fun registerName(): Envelope<Account>

    @POST("profile")
    suspend fun updateProfile(@Body body: Map<String, String?>): Envelope<Account>

    @POST("profile/avatar")
    suspend fun uploadAvatar(@Body body: Map<String, String>): Envelope<Account>

    @GET("profile")
    suspend fun profile(): Envelope<Profile>

    @GET("reminders")
    suspend fun reminders(@Query("age") age: Int): Envelope<List<String>>

    /**
     * offset is sent as given, to page through the ticket list.
     */
    @GET("tickets")
    suspend fun tickets(@Query("offset") offset: Int): Envelope<List<Ticket>>

    @POST("tickets")
    suspend fun newTicket(@Body body: Map<String, String>): Envelope<Ticket>

    @GET("plans")
    suspend fun plans(): Envelope<List<Plan>>

    /**
     * The purchase answer is an untyped map of values, which can be null.
     */
    @POST("purchase")
    suspend fun purchase(@Body body: Map<String, Int>): Envelope<Map<String, Any?>>
}

/** The login steps' answers: whether the number has an account, the resend wait (s), the token. */
@Keep
data class Auth(val registered: Boolean, val resend: Int?, val token: String?)

/** The account's profile; age is the account's age in days. */
@Keep
data class Profile(val username: String?, val age: Int)

/**
 * A subscription plan with its length in days and its price, both whole numbers.
 */
@Keep
data class Plan(val id: Int, val title: String, val days: Int, val price: Int)
