/*
 * Drives the chat screen through its Compose semantics tree under Robolectric, against the test
 * backend. A logged-in user sends two messages with a blank one between them and sees both plus a
 * reply. A logged-out send gives only a toast, and leaving and reopening the screen must not add
 * layout listeners.
 */
package com.norvevo.nextmovie.ui.chat

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import chat.ChatViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    private val vm get() = ViewModelProvider(screen)[ChatViewModel::class.java]
    /**
     * Flattens the semantics tree depth first, starting from the Compose root, which is the first
     * child of the screen's view.
     */
    private fun nodes(n: SemanticsNode = ((screen.view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun send(text: String) {
        // The first node that accepts SetText is taken as the input field.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        nodes().first { it.text() == "ارسال" }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun twoRequestsSentAndShown() {
        launch()
        login()
        navigate(R.id.chatFragment)
        send("Cast Away")
        waitFor { vm.messages.size == 1 }
        send("  ")
        send("Matrix")
        // Two messages after three sends shows that the blank one was dropped.
        waitFor { vm.messages.size == 2 }
        idle()
        assertTrue(nodes().map { it.text() }.containsAll(listOf("Cast Away", "در برنامه هست: Cast Away", "Matrix")))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun loggedOut() {
        launch()
        navigate(R.id.chatFragment)
        send("Cast Away")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("وارد حساب"))
        assertEquals(0, vm.messages.size)
        // Reads the private listener record on View to count the layout-change listeners on
        // scMain.
        fun layoutListeners() = (find<View>(R.id.scMain).field("mListenerInfo", View::class.java).field("mOnLayoutChangeListeners") as List<*>).size
        val shown = layoutListeners()
        navigate(R.id.homeFragment)
        navigate(R.id.chatFragment)
        assertEquals(shown, layoutListeners())
    }
}
