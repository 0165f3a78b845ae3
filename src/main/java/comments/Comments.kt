/*
 * Runs the comments of the current movie. CommentsViewModel loads and sends them, CommentsAdapter
 * draws them, and the top-level functions build the coroutines, event handlers and click listeners
 * that a CommentsFragment wires together. Loaded comments flow through the comments StateFlow to
 * the adapter, and a sent comment clears the reply target and triggers a new load. While
 * hasAutoReload is true, refresh is set every RELOAD_MS, and CommentEventHandler turns each
 * refresh into a load. baseViewModel.currentMovie must be set before loading or sending.
 */
package comments

import account.AccountViewModel
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import base.BaseViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.SocialApi
import com.norvevo.nextmovie.models.movie.comment.Comment
import com.norvevo.nextmovie.ui.movie.comment.CommentsFragment
import com.norvevo.nextmovie.ui.user.LoginFragment
import constants.AppConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 15 seconds between automatic reload requests.
 */
const val RELOAD_MS = 15_000L

/** The comments of BaseViewModel.currentMovie, newest first; refresh asks for a reload. */
class CommentsViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    lateinit var accountViewModel: AccountViewModel
    val hasAutoReload = MutableLiveData(false)
    val comments = MutableStateFlow(emptyList<Comment>())
    val replyTo = MutableLiveData<Comment?>()
    val refresh = MutableLiveData<Boolean>()
    val sentComment = MutableLiveData<Comment>()
    /**
     * Read on each call, and throws when no movie is current.
     */
    private val movieId get() = baseViewModel.currentMovie.value!!.id

    /**
     * Load failures are only logged, and the previous list stays.
     */
    suspend fun load() = try {
        comments.value = Api.create<SocialApi>().comments(movieId).data
    } catch (e: Exception) {
        Log.i(AppConstants.TAG, "load: ${e.message}")
    }

    fun send(text: String) = viewModelScope.launch {
        try {
            // reply_to holds the reply target's id, or null when the comment is not a reply.
            sentComment.value = Api.create<SocialApi>().sendComment(movieId, mapOf("text" to text, "reply_to" to replyTo.value?.id)).data
            // The reply target is cleared only after a successful send, so on failure it stays for
            // a retry.
            replyTo.value = null
            load()
        } catch (e: Exception) {
            baseViewModel.errorMsg = e.message ?: ""
        }
    }
}

/** One text row a comment; a tap replies to it. */
class CommentsAdapter(val viewModel: CommentsViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items = emptyList<Comment>()

    /**
     * Each row is a plain TextView built in code, with white text (-1 is the ARGB int 0xFFFFFFFF).
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        TextView(parent.context).apply { setPadding(0, 16, 0, 16); setTextColor(-1) }) {}

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row shows the username, then "← user" when the comment replies to someone, then the
        // text.
        val c = items[position]
        (holder.itemView as TextView).text = "${c.username}${c.reply_to_user?.let { " ← $it" } ?: ""}: ${c.text}"
        // Tapping a row makes that comment the reply target, which event 0 of CommentEventHandler
        // then shows.
        holder.itemView.setOnClickListener { viewModel.replyTo.value = c }
    }
}

fun ObserveCommentsTask(f: CommentsFragment): suspend CoroutineScope.() -> Unit = {
    f.viewModel.comments.collect {
        // Every emission replaces the whole list and redraws all rows.
        f.adaptor.items = it
        f.adaptor.notifyDataSetChanged()
    }
}

fun LoadCommentsTask(f: CommentsFragment): suspend CoroutineScope.() -> Unit = { f.viewModel.load() }

/**
 * The flag is checked again after each wait, so turning it off during a wait still sends one more
 * refresh before the loop ends.
 */
fun AutoReloadTask(f: CommentsFragment): suspend CoroutineScope.() -> Unit = {
    while (f.viewModel.hasAutoReload.value == true) {
        delay(RELOAD_MS)
        f.viewModel.refresh.value = true
    }
}

/** 0: the reply target changed, 1: reload the list, 2: a comment was sent. */
fun CommentEventHandler(f: CommentsFragment, event: Int): (Any?) -> Unit = { value ->
    val binding = f.binding!!
    when (event) {
        // The cancel-reply button shows only while a target is set, and its label takes the
        // target's username.
        0 -> binding.secondaryButton.apply {
            isVisible = value != null
            text = f.getString(R.string.comment_reply_to, (value as Comment?)?.username)
        }
        // Loads on the fragment's lifecycle scope, so the load is cancelled when that scope ends.
        1 -> f.lifecycleScope.launch(block = LoadCommentsTask(f))
        else -> binding.commentInput.text.clear()
    }
}

/** 1 sends the typed comment (logged-in accounts only), 0 cancels the reply target. */
fun CommentClickListener(f: CommentsFragment, action: Int) = View.OnClickListener {
    // The text is read for both actions, though only sending uses it.
    val text = f.binding!!.commentInput.text.trim().toString()
    when {
        action == 0 -> f.viewModel.replyTo.value = null
        // Any click other than cancel sends only when LoginFragment.checkIsLogin returns true, and
        // empty text is never sent.
        !LoginFragment.checkIsLogin(f) -> {}
        text.isNotEmpty() -> f.viewModel.send(text)
    }
}

/**
 * Wraps a handler, such as one from CommentEventHandler, as a LiveData observer.
 */
fun LiveDataObserverAdapter(handler: (Any?) -> Unit) = Observer<Any?> { handler(it) }
