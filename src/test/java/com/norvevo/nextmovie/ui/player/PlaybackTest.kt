package com.norvevo.nextmovie.ui.player

import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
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
        click(sheet.findViewById<ViewGroup>(R.id.links).getChildAt(0).findViewById(R.id.btnPlay))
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
}
