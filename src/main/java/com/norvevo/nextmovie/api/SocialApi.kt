/*
 * Declares the social endpoints: a movie's comments and sending one, the paged list of liked
 * movies, and adding or removing a like by movie id.
 */
package com.norvevo.nextmovie.api

import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.movie.comment.Comment
import retrofit2.http.*

interface SocialApi {
    @GET("movies/{id}/comments")
    suspend fun comments(@Path("id") movieId: Int): Envelope<List<Comment>>

    /** body: text and, for a reply, reply_to (a comment id). */
    @POST("movies/{id}/comments")
    suspend fun sendComment(@Path("id") movieId: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): Envelope<Comment>

    // LikesViewModel counts page from 1.
    @GET("likes")
    suspend fun likes(@Query("page") page: Int): Envelope<List<Movie>>

    @POST("likes/{id}")
    suspend fun like(@Path("id") movieId: Int): Envelope<Any?>

    // Removes the like with DELETE on the same path that like posts to.
    @DELETE("likes/{id}")
    suspend fun deleteLike(@Path("id") movieId: Int): Envelope<Any?>
}
