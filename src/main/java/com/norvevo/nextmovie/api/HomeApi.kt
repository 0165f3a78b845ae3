/*
 * Declares the endpoints for the home content, the app version check and the current account,
 * which AccountViewModel.getMe loads; each answer is wrapped in Envelope.
 */
package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.home.CheckVersionResponse
import com.norvevo.nextmovie.models.home.HomeData
import com.norvevo.nextmovie.models.user.Account
import retrofit2.http.GET
import retrofit2.http.Query

interface HomeApi {
    @GET("home")
    suspend fun home(): Envelope<HomeData>

    @GET("version")
    suspend fun checkVersion(@Query("version") version: String): Envelope<CheckVersionResponse>

    @GET("me")
    suspend fun me(): Envelope<Account>
}
