package com.norvevo.nextmovie.ui.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.AspectRatioFrameLayout
import account.AccountViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.ui.movie.MovieFragment
import com.norvevo.nextmovie.ui.prepare_player.PreparePlayFragment
import ef.a_2
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class PlaybackTest : AppTest() {
    private val player get() = screen as PlayerFragment
    private fun events() = backend.catalogue.getAsJsonArray("ads_logs")?.map { it.asJsonObject["event"].asString }.orEmpty()
    private fun clock(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @After
    fun resetAds() { a_2.fill = true }

    /** Opens movie 1, plays and picks its first link for the in-app player. */
    private fun play() {
        waitFor("home") { base.homeData.value != null }
        base.currentMovie.value = Movie(1, "T1", "movie", null, null, null)
        navigate(R.id.movieFragment)
        val f = screen as MovieFragment
        waitFor("details") { f.viewModel.details.value != null }
        click(f.binding.btnPlay)
        waitFor("sheet") { f.childFragmentManager.findFragmentByTag("ModalBottomSheet1")?.view != null }
        val sheet = (f.childFragmentManager.findFragmentByTag("ModalBottomSheet1") as DialogFragment).requireView()
        sheet.findViewById<ViewGroup>(R.id.links).getChildAt(0).findViewById<View>(R.id.btnPlay).performClick()
        idle()
    }

    @Test
    fun adsOffAndVipGoStraightToPlayer() {
        backend.catalogue.getAsJsonObject("settings").addProperty("ads", "no")
        launch()
        play()
        assertTrue(screen is PlayerFragment)
        activity.navController.popBackStack()
        base.homeData.value = base.homeData.value!!.copy(ads = "yes")
        login()
        backend.users.values.first().addProperty("sub", "gold")
        ViewModelProvider(activity)[AccountViewModel::class.java].apply { getMe(); waitFor("vip") { isVip } }
        play()
        assertTrue(screen is PlayerFragment)
        idle(300)
        assertEquals(listOf<String>(), events())
    }

    @Test
    fun interstitialIsShownThenPlayer() {
        launch()
        play()
        val prepare = screen as PreparePlayFragment
        clock(1)
        waitFor("player") { screen is PlayerFragment }
        waitFor("logs") { events().sorted() == listOf("dismissed", "loaded", "request", "show") }
        assertTrue(backend.catalogue.getAsJsonArray("ads_logs").all { it.asJsonObject["uuid"].asString == prepare.sessionId })
    }

    @Test
    fun failedOrSlowAdStillPlays() {
        launch()
        a_2.fill = false
        play()
        clock(1)
        waitFor("player") { screen is PlayerFragment }
        activity.navController.popBackStack()
        a_2.fill = null
        play()
        clock(7)
        assertTrue(screen is PreparePlayFragment)
        clock(1)
        waitFor("player") { screen is PlayerFragment }
        waitFor("logs") { events().sorted() == listOf("failed", "request", "request", "timeout") }
    }

    @Test
    fun playerReportsUsageSavesAndRestoresPosition() {
        backend.catalogue.getAsJsonObject("settings").addProperty("ads", "no")
        launch()
        login()
        play()
        val p = player
        assertEquals(base.currentLink.value!!.url, p.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor("bytes") { clock(0); p.usedBytes > 1024 }
        clock(10)
        waitFor("usage") { backend.catalogue.getAsJsonArray("usage") != null }
        val usage = backend.catalogue.getAsJsonArray("usage")[0].asJsonObject
        assertEquals(11, usage["link_id"].asInt)
        assertTrue(usage["size"].asInt > 0)
        p.player.seekTo(8000)
        val controls = p.binding.playerView
        controls.showController()
        click(controls.findViewById(R.id.btnResize))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, controls.resizeMode)
        click(controls.findViewById(R.id.btnBack))
        assertTrue(screen is MovieFragment)
        assertEquals("DISCONNECT_VPN", shadowOf(activity).nextStartedService.action)
        assertEquals(5, backend.users.values.first()["latest_views"].asJsonObject["1"].asJsonObject["position"].asInt)
        // A link that cannot be played shows the error and stays where the last view was restored.
        backend.byId("movies", 1)["links"].asJsonArray[0].asJsonObject.addProperty("url", backend.url + "files/none")
        play()
        waitFor("error") { clock(1); ShadowToast.getTextOfLatestToast() == "خطا در پخش" }
        assertEquals(5000, player.player.currentPosition)
    }
}
