package com.norvevo.nextmovie.ui.chat

import account.AccountViewModel
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import chat.ChatViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChatTest : AppTest() {
    private val vm get() = ViewModelProvider(screen)[ChatViewModel::class.java]
    private fun nodes(n: SemanticsNode = ((screen.view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner
        .unmergedRootSemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private val texts get() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    private fun send(text: String) {
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "ارسال" }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun twoRequestsSentShownAndReloaded() {
        launch()
        login()
        navigate(R.id.chatFragment)
        send("Cast Away")
        waitFor { vm.messages.size == 1 }
        send("  ")
        send("Matrix")
        waitFor { vm.messages.size == 2 }
        idle()
        assertTrue(texts.containsAll(listOf("Cast Away", "در برنامه هست: Cast Away", "Matrix")))
        assertEquals(null, ShadowToast.getLatestToast())
        val accounts = ViewModelProvider(activity)[AccountViewModel::class.java]
        accounts.account.value = accounts.account.value!!.copy(bio = "x")
        assertTrue(vm.isLoading.value)
        waitFor { !vm.isLoading.value }
        assertEquals(listOf("Cast Away", "Matrix"), vm.messages.map { it.text })
    }

    @Test
    fun loggedOutUserIsToldToLogIn() {
        launch()
        navigate(R.id.chatFragment)
        send("Cast Away")
        assertEquals("برای درخواست فیلم ابتدا وارد حساب خود شوید", ShadowToast.getTextOfLatestToast())
        assertEquals(0, vm.messages.size)
    }

    @Test
    fun failedSendKeepsTheRequest() {
        launch()
        login()
        navigate(R.id.chatFragment)
        backend.failing = true
        send("Big")
        waitFor { vm.input == "Big" }
        assertEquals(0, vm.messages.size)
    }
}
