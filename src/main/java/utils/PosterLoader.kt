package utils

import android.widget.ImageView
import com.bumptech.glide.Glide

object PosterLoader {
    fun load(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }

    /** The large background poster: cropped to fill the view. */
    fun loadMoviePoster(view: ImageView, url: String?) {
        Glide.with(view).load(url).centerCrop().into(view)
    }
}
