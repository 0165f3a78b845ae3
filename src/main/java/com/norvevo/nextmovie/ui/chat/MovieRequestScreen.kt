/*
 * Draws the movie-request chat in Compose from ChatViewModel's state. MovieRequestScreen first
 * links the shared BaseViewModel to the view model. Only while it is visible does it report the
 * height of the host's scMain view, keep the list scrolled to the newest message and show each
 * request with its reply below it. The input edits ChatViewModel.input directly, and the send
 * label calls send, which does its own checks. Loading and Bubble use the same white text style.
 */
package com.norvevo.nextmovie.ui.chat

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import base.BaseViewModel
import chat.AppColors
import chat.ChatViewModel
import com.nextappstm.nextmovie.R

/**
 * Shared text style for this screen: white, 15 sp.
 */
private val text = TextStyle(AppColors.Text, 15.sp)

@Composable
fun Loading(modifier: Modifier, isLoading: Boolean) {
    // Draws nothing while not loading.
    if (isLoading) BasicText("در حال بارگذاری…", modifier, text)
}

/** The user's movie requests, each with its reply, and an input to send a new one. */
@Composable
fun MovieRequestScreen(viewModel: ChatViewModel, isVisible: Boolean, onParentViewIsVisible: (Int) -> Unit) {
    val view = LocalView.current
    // remember runs the assignment once when the screen enters composition, not on every
    // recomposition. It relies on the view's context being a ViewModelStoreOwner and gets the same
    // BaseViewModel as other users of that owner.
    remember { viewModel.baseViewModel = ViewModelProvider(view.context as ViewModelStoreOwner)[BaseViewModel::class.java] }
    // Returning here keeps a hidden screen from reporting its height or scrolling, while the base
    // view model above is still linked.
    if (!isVisible) return
    // Reports once per entry into composition, and reports 0 when scMain is not found.
    LaunchedEffect(Unit) { onParentViewIsVisible(view.rootView.findViewById<View>(R.id.scMain)?.height ?: 0) }
    val list = rememberLazyListState()
    // Keyed on the count, so each added message scrolls to the last item; for example, 5 messages
    // scroll to index 4. An empty list is skipped, since index -1 is not valid.
    LaunchedEffect(viewModel.messages.size) { if (viewModel.messages.isNotEmpty()) list.scrollToItem(viewModel.messages.size - 1) }
    Column(Modifier.fillMaxSize().background(AppColors.Background)) {
        LazyColumn(Modifier.weight(1f).padding(8.dp), list) {
            items(viewModel.messages) {
                Bubble(it.text, AppColors.Request, Alignment.End)
                // A request with no reply yet shows only its own bubble, on the end side.
                it.reply?.let { reply -> Bubble(reply, AppColors.Reply, Alignment.Start) }
            }
        }
        Row(Modifier.background(AppColors.AppBar).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field is controlled: every change is written back to input, which the view model
            // also clears and restores.
            BasicTextField(viewModel.input, { viewModel.input = it },
                Modifier.weight(1f).background(AppColors.Reply, RoundedCornerShape(20.dp)).padding(12.dp),
                textStyle = text, cursorBrush = SolidColor(AppColors.Text)) { field ->
                if (viewModel.input.isEmpty()) BasicText("نام فیلم یا سریال…", style = text.copy(Color.Gray))
                // The hint is drawn before the inner field and only while input is empty.
                field()
            }
            // Send is a clickable label, and send itself rejects empty input and guests.
            BasicText("ارسال", Modifier.clickable { viewModel.send() }.padding(12.dp), text)
        }
    }
}

/**
 * Each message sits in a full-width column, so align places the rounded bubble at the start or the
 * end.
 */
@Composable
private fun Bubble(message: String, color: Color, align: Alignment.Horizontal) =
    Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = align) {
        BasicText(message, Modifier.background(color, RoundedCornerShape(12.dp)).padding(10.dp), text)
    }
