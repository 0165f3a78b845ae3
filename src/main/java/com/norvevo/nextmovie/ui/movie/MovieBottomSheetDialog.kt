/*
 * Shows the current links as a bottom sheet and hands the chosen one on. BaseViewModel must hold
 * currentLinks and currentLinksShowForDownload before the sheet opens. Choosing a link stores it
 * in currentLink and closes the sheet. It then either opens a follow-up dialog on the parent
 * fragment or goes to the prepare screen.
 */
package com.norvevo.nextmovie.ui.movie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import base.BaseViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.models.movie.LastPlay
import com.norvevo.nextmovie.models.movie.Link
import databinding.ItemLinkBinding
import databinding.SheetLinksBinding
import utils.getMovieViewModel

/** BaseViewModel.currentLinks, to play or download. */
class MovieBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Looked up from the activity on each use, so it is the instance that every screen shares.
     */
    private val base get() = ViewModelProvider(requireActivity())[BaseViewModel::class.java]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        SheetLinksBinding.inflate(inflater, container, false).root.apply {
            // Both values must be set before the sheet opens; a null here throws.
            val download = base.currentLinksShowForDownload.value!!
            for (link in base.currentLinks.value!!) ItemLinkBinding.inflate(inflater, this, false).run {
                addView(root)
                text.text = "${link.quality} ${link.type}"
                btnPlay.text = if (download) "دانلود" else "پخش"
                // In download mode only the download button is shown.
                btnExternal.isVisible = !download
                btnPlay.setOnClickListener { choose(link, if (download) SelectDownloaderDialog() else null) }
                btnExternal.setOnClickListener { choose(link, SelectPlayerDialog()) }
            }
        }

    private fun choose(link: Link, next: DialogFragment?) {
        // The parent is taken before dismiss, because the next dialog and the navigation both go
        // through it.
        val parent = requireParentFragment()
        base.currentLink.value = link
        dismiss()
        if (next != null) return next.show(parent.childFragmentManager, next.javaClass.simpleName)
        // The saved position is kept only if it belongs to this link: latest_view.link_id 12 with
        // link.id 12 keeps it, and any other link sets lastPlay to null.
        base.lastPlay.value = getMovieViewModel(this)?.linksObj?.value?.latest_view?.takeIf { it.link_id == link.id }?.let(::LastPlay)
        parent.findNavController().navigate(R.id.prepareFragment)
    }
}
