package playback

import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.navigation.fragment.findNavController
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.PlaybackApi
import com.norvevo.nextmovie.models.movie.NetworkUsageBody
import com.norvevo.nextmovie.ui.player.PlayerFragment
import constants.AppConstants
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import payment.PaymentViewModel

/** 0: back; 1: the next resize mode of the player view (fit, fill, zoom). */
class ButtonClickListener(private val f: PlayerFragment, private val i: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val view = f.binding.playerView
        if (i == 0) f.findNavController().navigateUp()
        else view.resizeMode = when (view.resizeMode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
}

/** Keeps the screen on while playing and tells the user when the link cannot be played. */
class PlayerEventListener(private val f: PlayerFragment) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        f.binding.playerView.keepScreenOn = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        ViewModelProvider(f.requireActivity())[BaseViewModel::class.java].errorMsg = "خطا در پخش"
    }
}

/** Adds the bytes read over the network to the fragment's usedBytes (on the loader's thread). */
class TransferLogger(private val f: PlayerFragment) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) synchronized(f) { f.usedBytes += bytesTransferred }
    }
}

/** Every 10 s, hands the KB read since the last time and the position (s) to sendAnalytics. */
suspend fun observePlayback(f: PlayerFragment) {
    while (true) {
        delay(10_000)
        val kb = synchronized(f) { (f.usedBytes / 1024).also { f.usedBytes -= it * 1024 } }
        f.sendAnalytics((f.player.currentPosition / 1000).toInt(), kb)
    }
}

/** Plays while the screen is visible and pauses while it is not. */
suspend fun observeState(f: PlayerFragment) = f.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
    f.player.play()
    try {
        awaitCancellation()
    } finally {
        f.player.pause()
    }
}

suspend fun reportUsage(f: PlayerFragment, seekPosition: Int, usedKb: Long) {
    val link = f.link ?: return
    try {
        Api.create<PlaybackApi>().reportUsage(NetworkUsageBody(link.id, seekPosition, usedKb))
    } catch (e: Exception) {
        Log.i(AppConstants.TAG, "reportUsage: ${e.message}")
    }
}

/** Seeks to the position of the last view that PreparePlayFragment handed over. */
fun restoreLastPlay(f: PlayerFragment) {
    val last = ViewModelProvider(f.requireActivity())[PaymentViewModel::class.java].lastPayDataTmp.value ?: return
    f.player.seekTo(last.latest_view.position * 1000L)
}

/** Stores [position] (ms) at the backend as the last view of this player's link. */
suspend fun PlayerFragment.savePosition(position: Long) {
    val link = link ?: return
    try {
        Api.create<PlaybackApi>().savePosition(link.id, mapOf("position" to position / 1000))
    } catch (e: Exception) {
        Log.i(AppConstants.TAG, "savePosition: ${e.message}")
    }
}
