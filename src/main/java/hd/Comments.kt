package hd

import account.AccountViewModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import constants.AppConstants
import android.util.Log
import databinding.ItemCommentBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The comments of BaseViewModel.currentMovie (newest first), the comment being replied to, and sending. */
class CommentsViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    lateinit var accountViewModel: AccountViewModel
    val hasAutoReload = MutableLiveData(false)
    val comments = MutableStateFlow(emptyList<Comment>())
    val replyTo = MutableLiveData<Comment?>()
    /** Set by AutoReloadTask at each interval: the list is to be loaded again. */
    val refresh = MutableLiveData<Boolean>()
    val sentComment = MutableLiveData<Comment>()

    private val movieId get() = baseViewModel.currentMovie.value!!.id

    suspend fun load() {
        try {
            comments.value = Api.create<SocialApi>().comments(movieId).data
        } catch (e: Exception) {
            Log.i(AppConstants.TAG, "load comments: ${e.message}")
        }
    }

    fun send(text: String) = viewModelScope.launch {
        try {
            sentComment.value = Api.create<SocialApi>().sendComment(movieId, mapOf("text" to text, "reply_to" to replyTo.value?.id)).data
            replyTo.value = null
            load()
        } catch (e: Exception) {
            baseViewModel.errorMsg = "ارسال نظر ناموفق بود"
        }
    }
}

class CommentsAdapter(val viewModel: CommentsViewModel) : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    class Holder(val binding: ItemCommentBinding) : RecyclerView.ViewHolder(binding.root)

    var items = emptyList<Comment>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = items[position]
        holder.binding.author.text = c.username + (c.reply_to_user?.let { " ← $it" } ?: "")
        holder.binding.text.text = c.text
        holder.binding.reply.setOnClickListener { viewModel.replyTo.value = c }
    }
}

class ObserveCommentsTask(val fragment: CommentsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.viewModel.comments.collect {
        fragment.dataSet = it
        fragment.adaptor.items = it
        fragment.adaptor.notifyDataSetChanged()
    }
}

class LoadCommentsTask(val fragment: CommentsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = fragment.viewModel.load()
}

class AutoReloadTask(val fragment: CommentsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (fragment.viewModel.hasAutoReload.value == true) {
            delay(RELOAD_MS)
            fragment.viewModel.refresh.value = true
        }
    }

    companion object {
        const val RELOAD_MS = 15_000L
    }
}

/** 0: the reply target changed, 1: reload the list, 2: a comment was sent. */
class CommentEventHandler(val fragment: CommentsFragment, val event: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val binding = fragment.binding!!
        when (event) {
            0 -> {
                binding.secondaryButton.isVisible = value != null
                binding.secondaryButton.text = fragment.getString(R.string.comment_reply_to, (value as Comment?)?.username)
            }
            1 -> fragment.lifecycleScope.launch(block = LoadCommentsTask(fragment))
            2 -> {
                binding.commentInput.text.clear()
                binding.commentsList.scrollToPosition(0)
            }
        }
    }
}

/** 1 sends the typed comment (a logged-in account only), 0 cancels the reply target. */
class CommentClickListener(val fragment: CommentsFragment, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val viewModel = fragment.viewModel
        if (action == 0) return viewModel.replyTo.setValue(null)
        val text = fragment.binding!!.commentInput.text.toString().trim()
        val role = viewModel.accountViewModel.account.value?.role
        when {
            role == "guest" || role.isNullOrBlank() -> viewModel.baseViewModel.msg = "برای ارسال نظر وارد حساب شوید"
            text.isNotEmpty() -> viewModel.send(text)
        }
    }
}

class LiveDataObserverAdapter(val handler: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = handler(value)
}
