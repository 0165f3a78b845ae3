package com.norvevo.nextmovie.models.movie

import androidx.annotation.Keep

@Keep
data class Link(val id: Int, val url: String, val type: String?, val quality: String?, var viewed: Boolean)

/** Where the user stopped last: the link, its episode (0 for a movie) and the position in seconds. */
@Keep
data class LatestView(val link_id: Int, val episode_id: Int, val position: Int)

@Keep
data class LastPlay(val latest_view: LatestView)
