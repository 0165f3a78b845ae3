/*
 * Displays the comments for the current movie in a reversed vertical list. The comments view model
 * is scoped to this fragment and receives the activity-scoped base and account view models.
 * Loading, observing and auto-reload run as task objects launched in coroutines. Changes to
 * `replyTo`, `refresh` and `sentComment` are routed to CommentEventHandler instances selected by
 * an integer. The `hasAutoReload` flag in the view model is set when auto-reload starts and
 * cleared in `onStop`, so only one auto-reload task is launched per flag cycle.
 */
package com.norvevo.nextmovie.ui.movie.comment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseViewModel
import com.norvevo.nextmovie.models.movie.comment.Comment
import comments.AutoReloadTask
import comments.CommentClickListener
import comments.CommentEventHandler
import comments.CommentsAdapter
import comments.CommentsViewModel
import comments.LiveDataObserverAdapter
import comments.LoadCommentsTask
import comments.ObserveCommentsTask
import kotlinx.coroutines.launch
import account.AccountViewModel
import constants.AppConstants
import databinding.CommentsBinding

class CommentsFragment : Fragment() {
    lateinit var viewModel: CommentsViewModel

    /**
     * This is nullable but always dereferenced with `!!`, so it must only be used after
     * `onCreateView` has assigned it.
     */
    var binding: CommentsBinding? = null
    lateinit var baseViewModel: BaseViewModel

    lateinit var dataSet: List<Comment>
    lateinit var adaptor: CommentsAdapter
    private lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CommentsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onStop() {
        super.onStop()
        // Clearing the flag lets the next `onViewCreated` launch AutoReloadTask again, since the
        // flag lives in the fragment-scoped view model and outlasts a single view.
        viewModel.hasAutoReload.value = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        val accountViewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        // These are injected before the adapter and tasks below are created from this view model.
        viewModel.baseViewModel = baseViewModel
        viewModel.accountViewModel = accountViewModel
        requireActivity().title = getString(
            com.nextappstm.nextmovie.R.string.comments_title,
            baseViewModel.currentMovie.value?.title
        )

        // `reverseLayout` is true, so items stack from the bottom of the list upward.
        layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, true)

        binding!!.commentsList.layoutManager = layoutManager
        adaptor = CommentsAdapter(viewModel)
        binding!!.commentsList.adapter = adaptor
        // This runs in the fragment's lifecycle scope, unlike AutoReloadTask, which uses the view
        // lifecycle scope.
        lifecycleScope.launch(block = ObserveCommentsTask(this@CommentsFragment))

        binding!!.commentInput.setOnFocusChangeListener { input, hasFocus ->
            if (hasFocus)
                // Posting defers the check until layout has run. The range `0..30` gives 31 steps
                // of 10 px, scrolling down by 310 px.
                binding!!.scrollView.post {
                    if (binding!!.scrollView.height > input.top) {
                        for (i in 0..30)
                            binding!!.scrollView.scrollBy(0, 10)
                    }
                }

        }
        binding!!.primaryButton.setOnClickListener(CommentClickListener(this, 1))
        // The observers are bound to `viewLifecycleOwner`, so they are removed when the view is
        // destroyed. The integers 0, 1 and 2 pick the handler for `replyTo`, `refresh` and
        // `sentComment`.
        viewModel.replyTo.observe(
            viewLifecycleOwner,
            LiveDataObserverAdapter(
                CommentEventHandler(
                    this,
                    0
                )
            )
        )
        binding!!.secondaryButton.setOnClickListener(CommentClickListener(this, 0))


        lifecycleScope.launch(block = LoadCommentsTask(this@CommentsFragment))
        viewModel.refresh.observe(
            viewLifecycleOwner,
            LiveDataObserverAdapter(
                CommentEventHandler(
                    this,
                    1
                )
            )
        )

        Log.i(AppConstants.TAG, "initAutoReload: init")

        // `!= true` treats a null flag like false, so a fresh view model also starts auto-reload.
        if (viewModel.hasAutoReload.value != true) {
            viewModel.hasAutoReload.value = true
            viewLifecycleOwner.lifecycleScope.launch(block = AutoReloadTask(this@CommentsFragment))
        }
        viewModel.sentComment.observe(viewLifecycleOwner, LiveDataObserverAdapter(
            CommentEventHandler(
                this,
                2
            )
        ))
    }
}
