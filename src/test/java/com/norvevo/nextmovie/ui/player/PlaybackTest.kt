/*
 * Playback tests that go from movie 1's detail screen through the first link's play button. In
 * between, an interstitial ad may or may not run, depending on the "ads" setting, VIP status and
 * the static `InterstitialAd.fill`. Ad events are read from the backend's "ads_logs" array. Time
 * is pushed forward by idling the main looper, so ad timeouts and usage reports fire on demand.
 */
package com.norvevo.nextmovie.ui.player

import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import account.AccountViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.ui.movie.MovieFragment
import com.norvevo.nextmovie.ui.prepare_player.PreparePlayFragment
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PlaybackTest : AppTest() {
    /**
     * Each entry's "event" string, or an empty list when the backend has not created the array
     * yet.
     */
    private fun events() = backend.catalogue.getAsJsonArray("ads_logs")?.map { it.asJsonObject["event"].asString }.orEmpty()
    private fun clock(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun adsOff() = backend.catalogue.getAsJsonObject("settings").addProperty("ads", "no")

    /**
     * `adFlows` changes the static `fill`, so it is reset here to keep later tests from inheriting
     * the value.
     */
    @After fun resetAds() { InterstitialAd.fill = true }

    private fun play() {
        waitFor { base.homeData.value != null }
        base.currentMovie.value = Movie(1, "T1", "movie", null, null, null)
        navigate(R.id.movieFragment)
        val f = screen as MovieFragment
        waitFor { f.viewModel.details.value != null }
        click(f.binding.btnPlay)
        val sheet = { f.childFragmentManager.findFragmentByTag("ModalBottomSheet1")?.view }
        waitFor { sheet() != null }
        click(sheet()!!.findViewById<ViewGroup>(R.id.links).getChildAt(0).findViewById(R.id.btnPlay))
    }

    @Test
    fun vipOrAdsOffPlayAtOnce() {
        adsOff()
        launch()
        play()
        assertTrue(screen is PlayerFragment)
        activity.navController.popBackStack()
        // Ads are switched back on, and then the user is given a "gold" subscription. The second
        // play is expected to skip the ad only because the user is VIP.
        base.homeData.value = base.homeData.value!!.copy(ads = "yes")
        login()
        backend.users.values.first().addProperty("sub", "gold")
        // `getMe` is given time to finish, so `isVip` is true before `play()` checks it.
        ViewModelProvider(activity)[AccountViewModel::class.java].apply { getMe(); waitFor { isVip } }
        play()
        assertTrue(screen is PlayerFragment)
        idle()
        assertTrue(events().isEmpty())
    }

    @Test
    fun adFlows() {
        launch()
        for (fill in listOf(true, false, null)) {
            InterstitialAd.fill = fill
            play()
            // A null fill is given seven seconds and still sits on `PreparePlayFragment`, and one
            // more second then lets it through to the player. The other fills need one second.
            clock(if (fill == null) 7 else 1)
            if (fill == null) assertTrue(screen is PreparePlayFragment).also { clock(1) }
            waitFor { screen is PlayerFragment }
            activity.navController.popBackStack()
        }
        // Across the three rounds there is one request each, plus loaded, show and dismissed, one
        // failed and one timeout. The events are sorted because their arrival order is not fixed.
        waitFor { events().sorted() == "dismissed failed loaded request request request show timeout".split(" ") }
    }

    @Test
    fun playerUsagePosition() {
        adsOff()
        launch()
        login()
        play()
        val p = screen as PlayerFragment
        assertEquals(base.currentLink.value!!.url, "${p.player.currentMediaItem!!.localConfiguration!!.uri}")
        // `clock(0)` inside the condition runs pending main-looper tasks, so the byte counter can
        // move between checks.
        waitFor { clock(0); p.usedBytes > 1024 }
        clock(10)
        // Ten seconds of clock let the usage report reach the backend, keyed by link 11 with a
        // non-zero size.
        waitFor { backend.catalogue["usage"] != null }
        backend.catalogue["usage"].asJsonArray[0].asJsonObject.let { assertTrue(it["link_id"].asInt == 11 && it["size"].asInt > 0) }
        val first = p.player
        navigate(R.id.homeFragment)
        activity.navController.popBackStack()
        idle()
        // Leaving and coming back builds a new player, and the old one must be left released in
        // the idle state.
        assertTrue(first !== p.player && first.playbackState == Player.STATE_IDLE)
        p.player.pause(); p.player.seekTo(8000)
        val c = p.binding.playerView
        c.showController()
        click(c.findViewById(R.id.btnResize))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, c.resizeMode)
        click(c.findViewById(R.id.btnBack))
        assertTrue(screen is MovieFragment)
        // Leaving the player is expected to start a service with the `DISCONNECT_VPN` action.
        assertEquals("DISCONNECT_VPN", shadowOf(activity).nextStartedService.action)
        waitFor("saved") { backend.users.values.first()["latest_views"]?.asJsonObject?.get("1")?.asJsonObject?.get("position")?.asInt == 5 }
        // Pointing the link at a missing path makes the next playback fail. The player must still
        // have restored the saved position of 5000 ms.
        backend.byId("movies", 1)["links"].asJsonArray[0].asJsonObject.addProperty("url", "${backend.url}x")
        play()
        waitFor { clock(1); ShadowToast.getTextOfLatestToast() == "خطا در پخش" }
        assertEquals(5000, (screen as PlayerFragment).player.currentPosition)
    }
}
