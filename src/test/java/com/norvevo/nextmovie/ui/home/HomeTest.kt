/*
 * Robolectric tests that drive the home screen against the test backend that AppTest provides.
 * Each test first edits `backend.catalogue` or sets `backend.failing`, then calls `launch()`. It
 * then waits on view state and checks views, the nav controller's destination and the shared
 * `base` view-model values. The dialog checks take the latest shown dialog from Robolectric's
 * shadows, so each check relies on that dialog being the newest one created.
 */
package com.norvevo.nextmovie.ui.home

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import home.FilterItemsAdapter
import com.google.gson.JsonPrimitive
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.ui.customViews.SmartNestedScrollView
import com.norvevo.nextmovie.ui.webview.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNotificationManager
import java.time.Duration
import android.os.Looper

class HomeTest : AppTest() {
    /**
     * The cast throws unless the current screen is a `HomeFragment`, so use this only while home
     * is showing.
     */
    private val home get() = screen as HomeFragment
    private fun rows(): RecyclerView = home.binding.slidesRecyclerView

    /**
     * The default catalogue gives five rows. `noBannersHideTheSlider` still waits for five after
     * it deletes "banners", so banners feed the slider and are not one of these rows.
     */
    private fun waitForHome() = waitFor("home rows") { rows().adapter?.itemCount == 5 }

    @Test
    fun homeShowsRowsFromTheBackend() {
        launch()
        waitForHome()
        // RecyclerView returns null view holders for positions it has not laid out, so the looper
        // runs for a while before the holders are looked up.
        idle(300)
        val first = rows().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ژانرها", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(3, first.findViewById<RecyclerView>(R.id.items).adapter!!.itemCount)
        // The title comes from the adapter's data because row 3 may not be bound until it is
        // scrolled to further down.
        assertEquals("فیلم‌های تازه", (rows().adapter as FilterItemsAdapter).slides[3].title)
        assertTrue(home.binding.sliderLayout.isShown)
        click(first.findViewById(R.id.title))
        assertEquals(R.id.filterItemListFragment, activity.navController.currentDestination!!.id)
        assertEquals("genres", base.filterItemsType.value)
        // Popping back rebuilds the home view, so the rows have to be waited for and laid out
        // again.
        activity.navController.popBackStack()
        waitForHome()
        idle(300)
        // Row 3 must be bound before its holder is fetched, or `findViewHolderForAdapterPosition`
        // returns null.
        rows().scrollToPosition(3)
        idle(300)
        val movies = rows().findViewHolderForAdapterPosition(3)!!.itemView.findViewById<RecyclerView>(R.id.items)
        click(movies.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(R.id.movieFragment, activity.navController.currentDestination!!.id)
        assertEquals("A Separation", base.currentMovie.value!!.title)
    }

    @Test
    fun noBannersHideTheSlider() {
        backend.catalogue.remove("banners")
        launch()
        waitForHome()
        assertFalse(home.binding.sliderLayout.isShown)
    }

    @Test
    fun scrollChildHoldingAListGetsTheViewHeight() {
        val context = RuntimeEnvironment.getApplication()
        val scroll = SmartNestedScrollView(context)
        val content = FrameLayout(context).apply { addView(RecyclerView(context)); addView(View(context), FrameLayout.LayoutParams(-1, 1000)) }
        scroll.addView(content, FrameLayout.LayoutParams(-1, -1))
        scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        assertEquals(800, scroll.getChildAt(0).measuredHeight)
    }

    @Test
    fun noConnectionShowsRetryErrorsAndReloadsFreshData() {
        backend.failing = true
        launch()
        waitFor("no connection") { home.binding.noConnectionLayout.isShown }
        assertFalse(home.binding.contentLayout.isShown)
        click(home.binding.errorsButton)
        val errors = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The errors dialog lists the failed responses, and the test only needs the status code
        // 500 to appear in its message.
        assertTrue(errors.findViewById<TextView>(android.R.id.message)!!.text.contains("500"))
        errors.dismiss()
        click(home.binding.channelButton)
        waitFor("channel page") { screen is WebViewFragment }
        activity.navController.popBackStack()
        // Coming back from the channel page must restore the no-connection state rather than
        // trigger a load.
        waitFor("no connection again") { screen is HomeFragment && home.binding.noConnectionLayout.isShown }
        // Failures are switched off before the retry, so the reload has to fetch fresh data for
        // the five rows to show up.
        backend.failing = false
        click(home.binding.retryButton)
        waitForHome()
        assertTrue(home.binding.contentLayout.isShown)
    }

    @Test
    fun vpnOnShowsItsDialog() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Gives the active network a VPN transport, and the app is expected to detect this when
        // the backend fails.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        backend.failing = true
        launch()
        waitFor("vpn dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.okButton) != null }
        // Failures are cleared before OK is pressed, so the reload that follows succeeds and home
        // fills in.
        backend.failing = false
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.okButton).performClick()
        waitForHome()
    }

    @Test
    fun closeSignalFinishesAndPassFalseSwitchesToPersian() {
        // With `close_app` set to true in the settings, the test expects the activity to finish
        // and the application locale to become "fa".
        backend.catalogue.getAsJsonObject("settings").add("close_app", JsonPrimitive(true))
        launch()
        waitFor("finish") { activity.isFinishing }
        assertEquals("fa", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun notificationsPromptAfterFiveSeconds() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)
        (shadowOf(nm) as ShadowNotificationManager).setNotificationsEnabled(false)
        launch()
        waitForHome()
        // Four seconds after home has loaded there must be no dialog yet, and after six there must
        // be one. So the notification prompt falls between those two times. `ShadowAlertDialog`
        // tracks the platform `AlertDialog`, not the appcompat one used by the update dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() is AlertDialog)
    }

    /**
     * Writes the latest and minimum versions before launch, then returns the newest dialog or
     * null. The nullable cast lets "no dialog" pass through as null.
     */
    private fun updateDialog(latest: String, min: String): androidx.appcompat.app.AlertDialog? {
        backend.catalogue.getAsJsonObject("version").apply {
            addProperty("latest_version", latest); addProperty("min_version", min)
        }
        launch()
        waitForHome()
        idle(300)
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog?
    }

    @Test
    fun latestVersionShowsNoDialog() = assertNull(updateDialog("1.0", "1.0"))

    @Test
    fun optionalUpdateCanBeDismissedAndDownloadOpensTheLink() {
        // A latest version of 2.0 above a minimum of 1.0 makes an optional update. The dismiss
        // button shows, and the positive button closes the dialog and loads `files/app.apk` in the
        // web view.
        val dialog = updateDialog("2.0", "1.0")!!
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(dialog.isShowing)
        waitFor("update page") { screen is WebViewFragment }
        waitFor("loaded") { shadowOf((screen as WebViewFragment).view!!.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl == backend.url + "files/app.apk" }
    }

    @Test
    fun forceUpdateCannotBeDismissed() {
        // When the minimum is also 2.0 the update is forced: there is no negative button, and the
        // dialog stays open after the positive button is pressed.
        val dialog = updateDialog("2.0", "2.0")!!
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun bannerWithLinkOpensItInTheWebView() {
        launch()
        waitForHome()
        idle(300)
        home.binding.imageSlider.performClick()
        // The slider's first child is a ViewPager2, and the pager's first child is the
        // RecyclerView that holds the banner pages.
        val pager = home.binding.imageSlider.getChildAt(0) as androidx.viewpager2.widget.ViewPager2
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        click(page)
        waitFor("web view") { screen is WebViewFragment }
        val web = (screen as WebViewFragment).view!!.findViewById<android.webkit.WebView>(R.id.webView)
        waitFor("page") { shadowOf(web).lastLoadedUrl == backend.url + "files/news.html" }
    }
}
