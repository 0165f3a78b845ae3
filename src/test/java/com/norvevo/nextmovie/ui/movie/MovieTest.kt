/*
 * Tests for the movie detail screen covering details, series episodes, likes, playback, downloads,
 * rating and trailers. `open` waits for home data, sets `base.currentMovie` to a stub titled
 * `T<id>`, navigates, and waits for the details to load. Link rows are chosen from the bottom
 * sheet tagged "ModalBottomSheet1", and the helper dialogs are found by their tags. Installed apps
 * are faked through the shadow package manager so the player and downloader checks find them.
 */
package com.norvevo.nextmovie.ui.movie

import android.content.pm.PackageInfo
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.MovieApi
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.movie.ViewBody
import com.norvevo.nextmovie.ui.home.HomeFragment
import com.norvevo.nextmovie.ui.movie.likes.LikesFragment
import com.norvevo.nextmovie.ui.user.LoginFragment
import com.norvevo.nextmovie.ui.webview.WebViewFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MovieTest : AppTest() {
    val f get() = screen as MovieFragment
    /**
     * Gives an empty string when no toast has been shown, so `contains` checks never meet null.
     */
    val toast get() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    fun open(id: Int, type: String = "movie"): MovieFragment {
        waitFor("home") { base.homeData.value != null }
        base.currentMovie.value = Movie(id, "T$id", type, null, null, null)
        navigate(R.id.movieFragment)
        waitFor("details") { f.viewModel.details.value != null }
        return f
    }

    fun install(pkg: String) = shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    fun dialog(tag: String) = f.childFragmentManager.findFragmentByTag(tag) as DialogFragment
    fun <T : View> View.at(id: Int) = findViewById<T>(id)!!

    fun pick(row: Int, button: Int) {
        // The sheet fills its rows asynchronously, so the test waits until the requested row
        // exists before clicking the button inside it.
        waitFor("sheet") { (f.childFragmentManager.findFragmentByTag("ModalBottomSheet1")?.view as ViewGroup?)?.getChildAt(row) != null }
        click((dialog("ModalBottomSheet1").requireView() as ViewGroup).getChildAt(row).at(button))
    }

    @Test
    fun movieAndSeriesDetails() {
        launch()
        open(1).apply { assertTrue(binding.info.text.contains("2011")); assertFalse(binding.seasons.isShown) }
        login()
        // Calls the view endpoint for id 5111 directly after login, ahead of the series checks
        // that depend on it.
        runBlocking { Api.create<MovieApi>().view(5111, ViewBody(false)) }
        activity.navController.popBackStack()
        val s = open(5, "series")
        click(s.binding.btnPlay)
        assertTrue(toast.contains("قسمت"))
        waitFor("scrolled") { s.scrolledToLastViewed }
        assertEquals(9, s.binding.episodesList.adapter!!.itemCount)
        // Aimed again once laid out: the first episode, last viewed, shows rather than the list's end.
        s.scrolledToLastViewed = false
        s.scrollToLastViewedEpisode()
        // Runs 60 steps of 20 ms, 1.2 s of looper time in all. Each step calls `computeScroll` so
        // the nested scroll view applies the scroller's position while the animation runs.
        repeat(60) { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(20)); s.binding.nestedScrollView.computeScroll() }
        assertTrue(s.binding.episodesList.getChildAt(0).getGlobalVisibleRect(Rect()))
        click(s.binding.episodesList.getChildAt(8))
        pick(0, R.id.btnExternal)
        // Picking the external option for the ninth episode's first link makes link 5191 the
        // current link.
        assertEquals(5191, base.currentLink.value!!.id)
    }

    @Test
    fun likedTitlesShowOnTheLikesScreen() {
        launch()
        click(open(1).binding.like)
        // A guest tapping like is sent to login rather than liking.
        waitFor("login asked") { screen is LoginFragment }
        login()
        for (id in 1..2) {
            click(open(id).binding.like)
            waitFor("liked") { toast.contains("علاقه") }
            // The toast is reset so the next round's wait cannot match the previous toast.
            ShadowToast.reset()
        }
        shadowOf(activity).clickMenuItem(R.id.likesFragment)
        // Titles 1 then 2 were liked, so the likes screen lists them newest first.
        waitFor("likes") { (screen as? LikesFragment)?.dataSet?.map { it.id } == listOf(2, 1) }
    }

    @Test
    fun playOpensExternalPlayer() {
        launch()
        // Only the first player's package is installed, so the second player button shows a
        // not-installed toast.
        install("com.mxtech.videoplayer.ad")
        click(open(2).binding.btnPlay)
        pick(0, R.id.btnExternal)
        val v = dialog("SelectPlayerDialog").requireView()
        assertEquals("فرمت فایل: wav", v.at<TextView>(R.id.fileFormatText).text)
        click(v.at(R.id.secondPlayerButton))
        assertTrue(toast.contains("نصب نیست"))
        click(v.at(R.id.firstPlayerButton))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.mxtech.videoplayer.ad", started.`package`)
        // The external player intent targets the installed package and carries the current link's
        // URL as its data.
        assertEquals(base.currentLink.value!!.url, started.dataString)
    }

    @Test
    fun downloadRules() {
        launch()
        install("com.dv.adm")
        click(open(1).binding.btnDownload)
        // Row 1 is expected to be a broken link, so it shows a toast and leaves the first
        // downloader button without a click listener.
        pick(1, R.id.btnPlay)
        assertEquals("لینک خرابه", toast)
        assertFalse(dialog("SelectDownloaderDialog").requireView().at<View>(R.id.btnFirst).hasOnClickListeners())
        click(f.binding.btnDownload)
        pick(0, R.id.btnPlay)
        click(dialog("SelectDownloaderDialog").requireView().at(R.id.btnFirst))
        assertEquals("com.dv.adm", shadowOf(activity).nextStartedActivity.`package`)
        // Turning downloads off in the home data makes the second downloader button show an alert
        // instead of starting an activity.
        base.homeData.value = base.homeData.value!!.copy(downloads = "no")
        click(dialog("SelectDownloaderDialog").requireView().at(R.id.btnSecond))
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rateTrailerBack() {
        launch()
        // Title 2's trailer only shows a toast, while title 1's trailer opens the web view.
        click(open(2).binding.btnTrailer)
        assertTrue(toast.contains("تریلر"))
        click(f.binding.btnBack)
        assertTrue(screen is HomeFragment)
        click(open(1).binding.btnRate)
        val rating = f.childFragmentManager.findFragmentByTag(RatingBottomSheetDialog.TAG) as RatingBottomSheetDialog
        idle()
        assertEquals(activity.getString(R.string.rate_movie), rating.binding.tvTitle.text)
        rating.binding.ratingBar.rating = 4f
        click(rating.binding.btnRate)
        // A rating of 4 is expected to come back in the toast as "4.0".
        waitFor("rated") { toast.contains("4.0") }
        click(f.binding.btnTrailer)
        assertTrue(screen is WebViewFragment)
    }
}
