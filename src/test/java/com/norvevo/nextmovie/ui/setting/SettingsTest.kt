/*
 * Tests for the settings screen. One test covers the font-size choice, which must survive an
 * activity teardown and relaunch, and clearing the image cache. The other covers the answers from
 * the version check, which depend on the catalogue's "version" fields. `open` navigates and casts
 * the screen, so it is valid only after `launch()`.
 */
package com.norvevo.nextmovie.ui.setting

import android.content.DialogInterface.*
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import webview.WebViewModel
import java.io.File

class SettingsTest : AppTest() {
    private fun open() = navigate(R.id.settingsFragment).let { screen as SettingsFragment }

    @Test
    fun fontSizeKeptAndCacheCleared() {
        Glide.tearDown() // bound to an earlier test's cache folder
        launch()
        // Writes 1536 bytes into the image disk cache folder, so the size text should show a KB
        // value before clearing.
        File(activity.cacheDir, "image_manager_disk_cache").apply { mkdirs() }.resolve("x").writeBytes(ByteArray(1536))
        var s = open()
        waitFor { s.binding.cacheSizeText.text.endsWith("KB") }
        // Entry 5 of the spinner is expected to read "14px" after the relaunch.
        s.binding.atFontSize.setSelection(5)
        click(s.binding.actionView0)
        waitFor { s.binding.cacheSizeText.text == "0 B" }
        // Tears the activity down completely so the next launch has to read the saved font size.
        controller.pause().stop().destroy()
        launch()
        s = open()
        assertEquals("14px", s.binding.atFontSize.selectedItem)
    }

    @Test
    fun versionAnswers() {
        launch()
        val s = open()
        val v = backend.catalogue.getAsJsonObject("version")
        fun check(): AlertDialog {
            val old = ShadowDialog.getLatestDialog()
            click(s.binding.actionView1)
            // Waits for a dialog that differs from the one shown before and is showing, so a stale
            // dialog from an earlier check cannot match.
            waitFor { ShadowDialog.getLatestDialog().let { it != old && it.isShowing } }
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        assertEquals("باشه", check().getButton(BUTTON_POSITIVE).text)
        v.addProperty("latest_version", "2.0")
        // A newer latest version gives an optional update: the dialog can be cancelled and has a
        // negative button.
        check().run { assertEquals(true to true, shadowOf(this).isCancelable to getButton(BUTTON_NEGATIVE).isShown); dismiss() }
        v.addProperty("min_version", "2.0")
        v.addProperty("update_link", "")
        check().run {
            // Once the minimum is also 2.0, the dialog can be neither cancelled nor dismissed.
            // With an empty update link, the positive button sends the web view model to a fixed
            // update address.
            assertEquals(false to false, shadowOf(this).isCancelable to getButton(BUTTON_NEGATIVE).isShown)
            getButton(BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("https://nextmovie.app/?update=true", ViewModelProvider(activity)[WebViewModel::class.java].url.value)
    }
}
