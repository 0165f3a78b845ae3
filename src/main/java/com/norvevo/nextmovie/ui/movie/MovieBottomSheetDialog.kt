package com.norvevo.nextmovie.ui.movie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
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

/** BaseViewModel.currentLinks, to play in the app or another player, or to download. */
class MovieBottomSheetDialog : BottomSheetDialogFragment() {
    private lateinit var base: BaseViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        base = ViewModelProvider(requireActivity())[BaseViewModel::class.java]
        val download = base.currentLinksShowForDownload.value == true
        val binding = SheetLinksBinding.inflate(inflater, container, false)
        for (link in base.currentLinks.value.orEmpty()) {
            val item = ItemLinkBinding.inflate(inflater, binding.links, false).also { binding.links.addView(it.root) }
            item.text.text = listOfNotNull(link.quality, link.type).joinToString(" ")
            item.btnPlay.text = if (download) "دانلود" else "پخش"
            item.btnExternal.isVisible = !download
            item.btnPlay.setOnClickListener { choose(link, if (download) SelectDownloaderDialog() else null) }
            item.btnExternal.setOnClickListener { choose(link, SelectPlayerDialog()) }
        }
        return binding.root
    }

    private fun choose(link: Link, next: DialogFragment?) {
        val parent = requireParentFragment()
        base.currentLink.value = link
        dismiss()
        if (next != null) return next.show(parent.childFragmentManager, next.javaClass.simpleName)
        base.lastPlay.value = getMovieViewModel(this)?.linksObj?.value?.latest_view?.takeIf { it.link_id == link.id }?.let { LastPlay(it) }
        parent.findNavController().navigate(R.id.prepareFragment)
    }
}
