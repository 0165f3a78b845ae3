/*
 * Hosts a Compose chat screen in a fragment and sizes its ComposeView to the height of the
 * activity's scMain container, following that container's later layout changes. While the fragment
 * is resumed, it turns off scrolling on scMain (when scMain is a SmartNestedScrollView) and paints
 * the status bar and the mainContent background with AppColors.AppBar. onPause undoes these
 * changes using the color and background saved in onResume. onViewCreated passes account, home
 * data and pending chat LiveData into ChatViewModel. It also copies ChatViewModel's isLoading flow
 * into a Compose state that switches the content between Loading and MovieRequestScreen.
 */
package com.norvevo.nextmovie.ui.chat

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import chat.AppColors
import chat.ChatViewModel
import com.norvevo.nextmovie.ui.customViews.SmartNestedScrollView
import com.nextappstm.nextmovie.R
import kotlinx.coroutines.launch
import base.BaseViewModel
import account.AccountViewModel

class ChatFragment : Fragment() {

    /**
     * ChatViewModel is scoped to this fragment, while BaseViewModel and AccountViewModel are
     * scoped to the activity, so their data is shared with other screens of the same activity.
     */
    private val chatViewModel: ChatViewModel by lazy { ViewModelProvider(this)[ChatViewModel::class.java] }
    private val baseViewModel: BaseViewModel by lazy { ViewModelProvider(requireActivity())[BaseViewModel::class.java] }
    private val accountViewModel: AccountViewModel by lazy { ViewModelProvider(requireActivity())[AccountViewModel::class.java] }

    /**
     * Compose state read inside setContent, so writing either value recomposes the content;
     * isContentVisible is passed to MovieRequestScreen as isVisible.
     */
    private val isContentVisible: MutableState<Boolean> = mutableStateOf(true)
    private val isLoading: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Captured only on the first onResume, so the color seen before this screen first recolored
     * the status bar is the one onPause restores.
     */
    private var savedStatusBarColor: Int? = null
    /**
     * The mainContent background is taken in each onResume just before it is recolored, and
     * onPause puts it back.
     */
    private var originalBackground: Drawable? = null
    /**
     * Kept so onDestroyView can detach the same listener instance it attached to scMain.
     */
    private var layoutListener: View.OnLayoutChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val composeView = ComposeView(context).apply {
            // Ties the composition to the fragment's view lifecycle, so it is disposed when the
            // view is destroyed and built again when the view is recreated.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }

        // scMain may not be laid out yet, so a height of 0 falls back to MATCH_PARENT: a container
        // height of 1800 gives MATCH_PARENT x 1800, and a height of 0 gives MATCH_PARENT x
        // MATCH_PARENT.
        val parentContainer = requireActivity().findViewById<View>(R.id.scMain)
        if (parentContainer != null) {
            val height =
                if (parentContainer.height > 0) parentContainer.height else FrameLayout.LayoutParams.MATCH_PARENT
            composeView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height
            )

            // Later size changes of the container are followed. Zero heights are ignored, and
            // params are reassigned only when the height differs, because each reassignment
            // requests a new layout. The listener is removed with this view.
            layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                val newHeight = bottom - top
                // Example: the container's bottom goes from 1800 to 1500 with top 0, so newHeight
                // 1500 differs from 1800 and the params are updated; a later pass that again gives
                // 1500 changes nothing.
                if (newHeight > 0 && composeView.layoutParams?.height != newHeight) {
                    // If the view has no params yet, new full-width FrameLayout params with the
                    // new height are created.
                    composeView.layoutParams = composeView.layoutParams?.apply { this.height = newHeight }
                        ?: FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, newHeight
                        )
                }
            }
            parentContainer.addOnLayoutChangeListener(layoutListener)
        }

        composeView.setContent {
            val progress = isLoading.value
            val visibility = isContentVisible.value

            if (progress) {
                Loading(
                    modifier = Modifier
                        .padding(top = 16.dp, start = 16.dp, end = 16.dp, bottom = 32.dp),
                    isLoading = true
                )
            } else {
                MovieRequestScreen(
                    chatViewModel,
                    isVisible = visibility,
                    onParentViewIsVisible = { composeView.post { setComposeViewHeight(composeView, it) } },
                )
            }
        }

        return composeView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses activity? because the fragment may already be detached; passing the stored listener
        // removes exactly the one added in onCreateView.
        activity?.findViewById<View>(R.id.scMain)?.removeOnLayoutChangeListener(layoutListener)
    }

    override fun onPause() {
        super.onPause()
        // Reverses onResume: scMain scrolling is turned back on, the saved status bar color is
        // restored if one was captured, and the saved mainContent background is put back.
        activity?.apply {
            (this.findViewById<View>(R.id.scMain) as? SmartNestedScrollView)?.scrollDisabled =
                false
            savedStatusBarColor?.let { window.statusBarColor = it }
            findViewById<View>(R.id.mainContent)?.setBackground(originalBackground)
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = requireActivity()
        // The same app-bar color is used for both the status bar and the mainContent background.
        val newColor = AppColors.AppBar.toArgb()
        if (savedStatusBarColor == null) {
            savedStatusBarColor = activity.window.statusBarColor
        }
        activity.window.setStatusBarColor(newColor)
        activity.findViewById<View>(R.id.mainContent)?.let {
            originalBackground = it.background
            it.setBackgroundColor(newColor)
        }
        (activity.findViewById<View>(R.id.scMain) as? SmartNestedScrollView)?.scrollDisabled =
            true
        (view as? ComposeView)?.let { composeView ->
            composeView.post {
                // Runs after the scroll container is locked and applies scMain's current height; a
                // missing container gives 0, which setComposeViewHeight ignores.
                setComposeViewHeight(composeView, activity.findViewById<View>(R.id.scMain)?.height ?: 0)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every observer is bound to viewLifecycleOwner, so it stops when the view is destroyed
        // and is registered again when the view is recreated.
        accountViewModel.account.observe(viewLifecycleOwner) { chatViewModel.updateUserProfile(it) }
        // The collector runs in the view's lifecycle scope and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch { chatViewModel.isLoading.collect { isLoading.value = it } }
        baseViewModel.homeData.observe(viewLifecycleOwner) { chatViewModel.bindBaseContent(it) }
        baseViewModel.pendingChat.observe(viewLifecycleOwner) { chatViewModel.bindPendingChat(it) }
    }

    companion object {
        /**
         * Skips heights that are not positive and reassigns params only when the height changes,
         * because each assignment requests a layout. For example, a current height of 1800 with
         * 1800 requested does nothing, and a request of 0 also does nothing.
         */
        private fun setComposeViewHeight(composeView: ComposeView, height: Int) {
            if (height <= 0) return

            if ((composeView.layoutParams?.height ?: -1) != height) {
                val layoutParams = composeView.layoutParams
                layoutParams.height = height
                composeView.layoutParams = layoutParams
            }
        }

    }
}
