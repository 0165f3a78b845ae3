/*
 * Shows a bottom sheet with the current link's file format and three buttons, each bound to a
 * PlayerClickListener carrying the link URL and an index 0–2. The sheet marks the link as viewed
 * when it opens, and `launchPlayer` records the view in the view model before starting the player
 * intent. Failures are reported through the shared base view model's `errorMsg`. `viewModel` is
 * assigned in `onViewCreated`, so `launchPlayer` depends on that having run first.
 */
package com.norvevo.nextmovie.ui.movie

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvevo.nextmovie.models.movie.Link
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nextappstm.nextmovie.R
import moviedetail.MovieViewModel
import moviedetail.PlayerClickListener
import utils.PlayerLauncher
import utils.getMovieViewModel
import databinding.SelectPlayerBinding

class SelectPlayerDialog : BottomSheetDialogFragment() {
    companion object {
        const val DEFAULT_FLAGS = 0
    }

    lateinit var viewModel: MovieViewModel

    lateinit var binding: SelectPlayerBinding

    fun launchPlayer(packageName: String, url: String) {
        try {
            with(PlayerLauncher) {
                // The view is recorded and the intent run only when the install check returns a
                // non-null intent.
                if (createIntentAndCheckInstall(requireContext(), packageName, viewModel.baseViewModel) != null) {
                    viewModel.viewLink()
                    runIntent(requireContext(), packageName, url)
                }
            }
        } catch (e: Exception) {
            // An exception with a null message is dropped without any error being shown.
            with(e) { if (message != null) viewModel.baseViewModel.errorMsg = message!! }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SelectPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no view model is found, the method returns here, so the buttons get no click
        // listeners and `viewModel` stays uninitialized.
        viewModel = getMovieViewModel() ?: return
        val link: Link? = viewModel.baseViewModel.currentLink.value
        // The link is flagged as viewed as soon as the sheet opens, before any player is chosen.
        link?.viewed = true
        // With no current link, the listeners receive an empty URL and the format string is built
        // from a null type.
        val linkUrl = link?.url ?: ""
        val fileFormat = getString(R.string.file_format, link?.type)
        binding.fileFormatText.text = fileFormat

        // The last argument selects which player the listener launches
        binding.firstPlayerButton.setOnClickListener(PlayerClickListener(this, linkUrl, 0))
        binding.secondPlayerButton.setOnClickListener(PlayerClickListener(this, linkUrl, 1))
        binding.thirdPlayerButton.setOnClickListener(PlayerClickListener(this, linkUrl, 2))
    }
}
