/*
 * Holds filter choices that can be reassigned (genre, country, order, order_by, type), while title
 * stays fixed after construction; every field is nullable.
 */
package com.norvevo.nextmovie.models.movie.filter

import androidx.annotation.Keep
import com.norvevo.nextmovie.models.home.Country
import com.norvevo.nextmovie.models.home.Genre

@Keep
data class Filters(
    var genre: Genre?,
    var country: Country?,
    var order: String?,
    var order_by: String?,
    val title: String?,
    var type: String?
)
