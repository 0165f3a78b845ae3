/*
 * Tests for the comments screen of movie 1. Comments are added by writing straight into the
 * backend's "comments" array and read back through the fragment adapter's item texts, which list
 * the newest first. `open()` must run after `launch()`, because it sets `base.currentMovie` and
 * then reads the screen as a `CommentsFragment`.
 */
package com.norvevo.nextmovie.ui.movie

import android.os.Looper
import com.google.gson.JsonObject
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.ui.movie.comment.CommentsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CommentsTest : AppTest() {
    private lateinit var f: CommentsFragment
    private val shown get() = f.adaptor.items.map { it.text }
    private val stored get() = backend.catalogue.getAsJsonArray("comments")

    /**
     * The new id is the array size plus one. An empty array gives id 1 and the next gets 2, so ids
     * stay unique only while nothing is removed.
     */
    private fun addAtBackend(text: String) = stored.add(JsonObject().apply {
        addProperty("id", stored.size() + 1); addProperty("movie_id", 1); addProperty("username", "سارا"); addProperty("text", text)
    })

    private fun open() {
        // The fragment reads the current movie when it opens, and its title is built from that
        // movie's title.
        base.currentMovie.value = Movie(1, "A Separation", "movie", null, null, null)
        navigate(R.id.commentsFragment)
        f = screen as CommentsFragment
    }

    private fun send(text: String) {
        f.binding!!.commentInput.setText(text)
        click(f.binding!!.primaryButton)
    }

    @Test
    fun listSendReplyAndAutoReload() {
        addAtBackend("first")
        launch(); login(); open()
        assertEquals("نظرات A Separation", activity.title)
        waitFor("list") { shown == listOf("first") }
        idle(300)
        // Tapping a comment switches to reply mode, and the secondary button then shows a
        // cancel-reply label with that comment's username.
        click(f.binding!!.commentsList.getChildAt(0))
        assertEquals("✕ پاسخ به سارا", f.binding!!.secondaryButton.text)
        send("reply")
        waitFor("reply") { shown == listOf("reply", "first") }
        assertEquals("سارا", f.adaptor.items[0].reply_to_user)
        // After a successful send the input is cleared and reply mode ends.
        assertEquals("", f.binding!!.commentInput.text.toString())
        assertEquals(false, f.binding!!.secondaryButton.isShown)
        addAtBackend("from backend")
        // Moving the main looper on by the reload interval sets off a fetch that picks up the
        // comment added on the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(comments.RELOAD_MS))
        waitFor("auto-reload") { shown[0] == "from backend" }
    }

    @Test
    fun guestOrEmptyCommentIsNotSent() {
        launch(); open()
        send("hello")
        // A guest send shows a toast and routes to the login screen instead of posting.
        assertEquals("ابتدا وارد حساب شوید!", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.loginFragment, activity.navController.currentDestination!!.id)
        login()
        open()
        send("   ")
        idle(300)
        // A count of zero covers both attempts: neither the guest's text nor the whitespace-only
        // text reached the backend.
        assertEquals(0, stored.size())
    }
}
