package gd

import android.view.View
import com.norvevo.nextmovie.ui.movie.SelectPlayerDialog

/** Opens the link in the i-th external player app: MX Player, VLC or KMPlayer. */
class PlayerClickListener(private val d: SelectPlayerDialog, private val url: String, private val i: Int) : View.OnClickListener {
    override fun onClick(v: View) = d.launchPlayer(PLAYERS[i], url)

    companion object {
        val PLAYERS = listOf("com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.kmplayer")
    }
}
