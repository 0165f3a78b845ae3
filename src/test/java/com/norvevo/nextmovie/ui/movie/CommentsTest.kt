package com.norvevo.nextmovie.ui.movie

import android.os.Looper
import com.google.gson.JsonObject
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.ui.movie.comment.CommentsFragment
import hd.AutoReloadTask
import hd.CommentsAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CommentsTest : AppTest() {
    private lateinit var f: CommentsFragment
    private val shown get() = f.adaptor.items.map { it.text }
    private val stored get() = backend.catalogue.getAsJsonArray("comments").size()

    private fun addAtBackend(text: String) = backend.catalogue.getAsJsonArray("comments").add(JsonObject().apply {
        addProperty("id", stored + 1); addProperty("movie_id", 1); addProperty("username", "سارا"); addProperty("text", text)
    })

    private fun open(user: Boolean) {
        launch()
        if (user) login()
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
        open(true)
        assertEquals("نظرات A Separation", activity.title)
        waitFor("list") { shown == listOf("first") }
        idle(300)
        click((f.binding!!.commentsList.findViewHolderForAdapterPosition(0) as CommentsAdapter.Holder).binding.reply)
        assertEquals("✕ پاسخ به سارا", f.binding!!.secondaryButton.text.toString())
        send("reply")
        waitFor("reply") { shown == listOf("reply", "first") }
        assertEquals("سارا", f.adaptor.items[0].reply_to_user)
        assertEquals("", f.binding!!.commentInput.text.toString())
        assertEquals(false, f.binding!!.secondaryButton.isShown)
        addAtBackend("from backend")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoReloadTask.RELOAD_MS))
        waitFor("auto-reload") { shown.size == 3 && shown[0] == "from backend" }
    }

    @Test
    fun guestOrEmptyCommentIsNotSent() {
        open(false)
        send("hello")
        assertEquals("برای ارسال نظر وارد حساب شوید", ShadowToast.getTextOfLatestToast())
        login()
        send("   ")
        idle(300)
        assertEquals(0, stored)
    }
}
