package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.movie.LinksObj
import com.norvevo.nextmovie.models.movie.MovieDetails
import com.norvevo.nextmovie.models.movie.ViewBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MovieApi {
    @GET("movies/{id}")
    suspend fun details(@Path("id") id: Int): Envelope<MovieDetails>

    @GET("movies/{id}/links")
    suspend fun links(@Path("id") id: Int, @Query("episode_id") episodeId: Int?): Envelope<LinksObj>

    @POST("movies/{id}/rate")
    suspend fun rate(@Path("id") id: Int, @Body body: Map<String, Int>): Envelope<Double?>

    @POST("links/{id}/view")
    suspend fun view(@Path("id") id: Int, @Body body: ViewBody): Envelope<Int>
}
