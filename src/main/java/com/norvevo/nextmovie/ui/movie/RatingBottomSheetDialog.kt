/*
 * Bottom sheet that asks the user to rate the current title. It takes its own MovieViewModel and
 * gives it the activity's BaseViewModel, picks the movie or series heading from typeAsText, and
 * hands the rate and cancel buttons to RatingClickListener with codes 0 and 1.
 */
package com.norvevo.nextmovie.ui.movie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import moviedetail.MovieViewModel
import moviedetail.RatingClickListener
import databinding.RatingBottomSheetBinding

class RatingBottomSheetDialog : BottomSheetDialogFragment() {
    lateinit var binding: RatingBottomSheetBinding
    lateinit var viewModel: MovieViewModel
    lateinit var baseViewModel: BaseViewModel
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RatingBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this dialog, so it is a separate instance from MovieFragment's and shares
        // state only through baseViewModel.
        viewModel = ViewModelProvider(this).get(MovieViewModel::class.java)
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        viewModel.baseViewModel = baseViewModel
        // Only the exact text "movie" picks the movie heading; every other value gets the series
        // heading.
        binding.tvTitle.text = getString(
            if (viewModel.typeAsText == "movie")
                R.string.rate_movie else R.string.rate_series
        )
        binding.btnRate.setOnClickListener(RatingClickListener(this, 0))
        binding.btnCancel.setOnClickListener(RatingClickListener(this, 1))
    }

    companion object {
        val TAG = "RatingDialog"
    }
}
