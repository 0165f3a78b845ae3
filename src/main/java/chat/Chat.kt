/*
 * Keeps the movie-request chat: ChatViewModel holds the messages as Compose state and the text
 * being typed, and AppColors holds the chat screen's colors. updateUserProfile must be called with
 * the current account before send can work, because send refuses while the account is missing or a
 * guest. Failures are reported through baseViewModel, which the screen fills in; while it is null,
 * errors pass silently.
 */
package chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.ChatApi
import com.norvevo.nextmovie.models.chat.ChatMessage
import com.norvevo.nextmovie.models.chat.PendingChat
import com.norvevo.nextmovie.models.home.HomeData
import com.norvevo.nextmovie.models.user.Account
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object AppColors {
    val AppBar = Color(0xFF1A237E)
    val Background = Color(0xFF121212)
    val Request = Color(0xFF283593)
    val Reply = Color(0xFF2C2C2C)
    val Text = Color.White
}

/** The user's movie requests with the backend's replies, and the request being written. */
class ChatViewModel : ViewModel() {
    val isLoading = MutableStateFlow(false)
    val messages = mutableStateListOf<ChatMessage>()
    var input by mutableStateOf("")
    var baseViewModel: BaseViewModel? = null
    private var account: Account? = null
    /**
     * Logged in means a role that is present and is not "guest"; a null account counts as logged
     * out.
     */
    private val loggedIn get() = account?.role.let { it != null && it != "guest" }

    /** Loads the requests of a logged-in account; a guest has none. */
    fun updateUserProfile(account: Account) {
        // Data-class equality: passing the same account again keeps the loaded messages and makes
        // no new call.
        if (account == this.account) return
        this.account = account
        // Cleared before loading so the previous account's requests never show under the new one.
        messages.clear()
        if (loggedIn) viewModelScope.launch {
            isLoading.value = true
            try {
                messages.addAll(Api.create<ChatApi>().messages().data)
            } catch (e: Exception) {
                baseViewModel?.errorMsg = "خطا در دریافت پیام‌ها"
            }
            isLoading.value = false
        }
    }

    /** The chat takes nothing from the home content. */
    fun bindBaseContent(homeData: HomeData) {}

    fun bindPendingChat(chat: PendingChat) {
        input = chat.text
    }

    fun send() {
        val text = input.trim()
        if (text.isEmpty()) return
        if (!loggedIn) {
            baseViewModel?.msg = "برای درخواست فیلم ابتدا وارد حساب خود شوید"
            return
        }
        // The input is cleared at once, and if sending fails the text is put back so it can be
        // retried.
        input = ""
        viewModelScope.launch {
            try {
                messages.add(Api.create<ChatApi>().send(PendingChat(text)).data)
            } catch (e: Exception) {
                input = text
                baseViewModel?.errorMsg = "ارسال نشد، دوباره تلاش کنید"
            }
        }
    }
}
