/*
 * Groups a title with order and orderBy strings, none of which may be null.
 */
package com.norvevo.nextmovie.models.movie.filter

import androidx.annotation.Keep

@Keep
data class SortItem(val title: String,val order:String,val orderBy:String)
