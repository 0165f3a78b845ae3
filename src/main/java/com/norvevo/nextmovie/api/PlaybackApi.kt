package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.movie.AdsLogBody
import com.norvevo.nextmovie.models.movie.NetworkUsageBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface PlaybackApi {
    @POST("ads/log")
    suspend fun logAd(@Body body: AdsLogBody): Envelope<Any?>

    @POST("usage")
    suspend fun reportUsage(@Body body: NetworkUsageBody): Envelope<Any?>

    /** position in seconds: it becomes the latest view of the link's movie. */
    @POST("links/{id}/position")
    suspend fun savePosition(@Path("id") id: Int, @Body body: Map<String, Long>): Envelope<Any?>
}
