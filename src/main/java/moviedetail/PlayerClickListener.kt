/*
 * Launches the link in the external player whose package the index i picks from PLAYERS.
 */
package moviedetail

import android.view.View
import com.norvevo.nextmovie.ui.movie.SelectPlayerDialog

class PlayerClickListener(private val d: SelectPlayerDialog, private val url: String, private val i: Int) : View.OnClickListener {
    override fun onClick(v: View) = d.launchPlayer(PLAYERS[i], url)

    companion object {
        val PLAYERS = listOf("com.mxtech.videoplayer.ad", "org.videolan.vlc", "com.kmplayer")
    }
}
