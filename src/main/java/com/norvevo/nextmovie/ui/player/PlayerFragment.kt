/*
 * Plays the activity's current Link in a Media3 ExoPlayer and manages the full-screen and
 * action-bar state around it. When the view is created, a fresh player streams the link URL
 * through an OkHttp data source that reports transfers to TransferLogger. It resumes the last play
 * if the payment view model's pending data names the same link, then starts coroutines that
 * observe playback and state. The position is saved on pause, stop and destroy. onDestroy also
 * releases the player and restores the bars, and onDestroyView sends a DISCONNECT_VPN action to
 * BackgroundService.
 */
package com.norvevo.nextmovie.ui.player

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.norvevo.nextmovie.models.movie.Link
import com.nextappstm.nextmovie.R
import moviedetail.MovieViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import playback.ButtonClickListener
import payment.PaymentViewModel
import playback.PlayerEventListener
import playback.TransferLogger
import playback.observePlayback
import playback.observeState
import playback.reportUsage
import playback.restoreLastPlay
import playback.savePosition
import base.BaseViewModel
import constants.AppConstants
import databinding.FragmentPlayerBinding
import service.BackgroundService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class PlayerFragment : Fragment() {
    /**
     * Built in onViewCreated. onDestroy and the position saves read it, so they rely on that
     * having run.
     */
    lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    var usedBytes = 0L
    var link: Link? = null
    lateinit var binding: FragmentPlayerBinding

    /**
     * Every call is logged, but only positive usage is reported: 0 KB is logged and then dropped.
     * The report runs in lifecycleScope, so it is cancelled when the fragment is destroyed.
     */
    fun sendAnalytics(seekPosition: Int, usedKb: Long) {
        Log.d("MediaUsage", "Used in last seconds: $usedKb KB, seek pos: $seekPosition")
        if (usedKb <= 0L) return
        lifecycleScope.launch {
            reportUsage(this@PlayerFragment, seekPosition, usedKb)
        }
    }

    // Stores the playback position, rewound by three seconds
    @OptIn(DelicateCoroutinesApi::class)
    private fun saveCurrentPosition() {
        // Read before the launch, because ExoPlayer must be accessed from its application thread,
        // not from the IO dispatcher.
        val position = player.currentPosition
        GlobalScope.launch(Dispatchers.IO) {
            // Saved off the main thread, and on after this screen closes. For example, 60,000 ms
            // is saved as 57,000, and 2,500 ms clamps to 0.
            savePosition(kotlin.math.max(position - 3000, 0L))
        }
    }


    private fun setActionBarVisible(visible: Boolean) {
        // Assumes the host is an AppCompatActivity. A missing action bar is simply skipped.
        val appCompatActivity = activity as AppCompatActivity
        if (visible) appCompatActivity.supportActionBar?.show()
        else appCompatActivity.supportActionBar?.hide()
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        val window = requireActivity().window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (visible) controller.show(WindowInsetsCompat.Type.systemBars())
        else {
            // While hidden, the bars can be shown for a moment by swiping, and then they hide
            // again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Kept as lambdas so the full-screen button and onDestroy use the same bar toggling.
     */
    val enterFullScreen: () -> Unit = { setSystemBarsVisible(false) }
    val exitFullScreen: () -> Unit = { setSystemBarsVisible(true) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // requireParentFragment throws if this fragment is attached directly to an activity rather
        // than nested in another fragment.
        val parentViewModel: MovieViewModel =
            ViewModelProvider(requireParentFragment())[MovieViewModel::class.java]
        binding = FragmentPlayerBinding.inflate(inflater, container, false)
        playerView = binding.playerView
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The position is read before release, since release frees the player.
        saveCurrentPosition()
        player.release()
        // Undoes the hiding done in full-screen mode and in onViewCreated.
        exitFullScreen()
        setActionBarVisible(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs whenever the view is torn down, which can happen without the fragment itself being
        // destroyed.
        val intent = Intent(requireContext(), BackgroundService::class.java)
        intent.action = "DISCONNECT_VPN"
        requireActivity().startService(intent)
    }

    override fun onPause() {
        super.onPause()
        Log.i(AppConstants.TAG, "onPause: ")
        // Because pause, stop and destroy all save, the last stored value follows the latest of
        // these events.
        saveCurrentPosition()
    }

    override fun onStop() {
        super.onStop()
        Log.i(AppConstants.TAG, "onStop: ")
        saveCurrentPosition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel: BaseViewModel =
            ViewModelProvider(requireActivity())[BaseViewModel::class.java]
        // Read once, so later changes to currentLink do not reach this player.
        link = viewModel.currentLink.value
        setActionBarVisible(false)
        // A recreated view gets a new player, so the one built for the earlier view is released.
        if (::player.isInitialized) player.release()
        player = ExoPlayer.Builder(requireContext()).build()
        player.addListener(PlayerEventListener(this))
        playerView.player = player
        // With no link, the player is built and attached but gets no media and no playback
        // observer.
        link?.let { link ->
            val transferLogger = TransferLogger(this)

            // Allows 30 seconds each for connect, read and write, and follows redirects, including
            // switches between HTTP and HTTPS.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            val okHttpDataSourceFactory = OkHttpDataSource.Factory(client).setTransferListener(transferLogger)
            // DefaultDataSource sends network URIs to OkHttp and handles local schemes such as
            // file and content itself.
            val dataSourceFactory =
                DefaultDataSource.Factory(requireContext(), okHttpDataSourceFactory)

            // A progressive source treats the URL as a single media file, not an adaptive stream.
            val source = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(link.url))

            player.setMediaSource(source)
            player.prepare()
            player.playWhenReady = true

            val paymentViewModel = ViewModelProvider(requireActivity())[PaymentViewModel::class.java]

            // The pending data is used at most once. If link_id 7 matches link.id 7, the last play
            // is restored and both pending values are cleared. If 7 is compared with 8, only
            // lastPayDataTmp is cleared.
            paymentViewModel.lastPayDataTmp.value?.let {
                if (it.latest_view.link_id == link.id) {
                    lifecycleScope.launch {
                        restoreLastPlay(this@PlayerFragment)
                    }
                    paymentViewModel.lastPayDataTmp.value = null
                    paymentViewModel.baseViewModel.lastPlay.value = null
                } else {
                    paymentViewModel.lastPayDataTmp.value = null
                }

            }

            lifecycleScope.launch {
                observePlayback(
                    this@PlayerFragment
                )
            }
        }

        // The player view reports the new full-screen state, and that toggles only the system
        // bars.
        playerView.setFullscreenButtonClickListener { isFullScreen ->
            if (isFullScreen) enterFullScreen() else exitFullScreen()
        }

        // Each ButtonClickListener gets the fragment and an integer code: 0 for the back button
        // and 1 for resize.
        binding.playerView.findViewById<ImageButton>(R.id.btnBack).setOnClickListener(ButtonClickListener(this, 0))
        binding.playerView.findViewById<ImageButton>(R.id.btnResize).setOnClickListener(ButtonClickListener(this, 1))

        // Scoped to the view lifecycle, so this observer stops when the view is destroyed. The
        // playback observer above runs until the fragment itself is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            observeState(this@PlayerFragment)
        }
    }

}
