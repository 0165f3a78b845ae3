/*
 * Declares the browsing endpoints. Filtered search and similar movies are paged with page and
 * size, and the star lookup takes an optional name. Each answer is wrapped in Envelope.
 */
package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.home.Star
import com.norvevo.nextmovie.models.movie.search.SearchBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface BrowseApi {
    @POST("search")
    suspend fun search(@Body body: SearchBody, @Query("page") page: Int, @Query("size") size: Int): Envelope<List<Movie>>

    @GET("movies/{id}/similar")
    suspend fun similar(@Path("id") id: Int, @Query("page") page: Int, @Query("size") size: Int): Envelope<List<Movie>>

    /**
     * A null name leaves the name query parameter out of the request.
     */
    @GET("stars")
    suspend fun stars(@Query("name") name: String?): Envelope<List<Star>>
}
