/*
 * A comment on a movie; reply_to_user names the user it answers, or is null.
 */
package com.norvevo.nextmovie.models.movie.comment

import androidx.annotation.Keep

@Keep
data class Comment(val id: Int, val username: String, val text: String, val reply_to_user: String?)
