/*
 * Bottom sheet offering three download options for the current link held in BaseViewModel. It
 * marks the link viewed and, when the URL passes UrlValidator, gives each button a
 * DownloadClickListener for that URL with mode 0, 1 or 2; otherwise it only sets an error message.
 * downloadWithAdm and canDownload gate the work behind showVipDialog. Both methods read viewModel,
 * so they depend on onViewCreated having assigned it.
 */
package com.norvevo.nextmovie.ui.movie

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import moviedetail.DownloadClickListener
import moviedetail.MovieViewModel
import account.AccountViewModel
import utils.PlayerLauncher
import utils.UrlValidator
import utils.getMovieViewModel
import utils.showVipDialog
import constants.AppConstants
import databinding.SelectDownloaderBinding

class SelectDownloaderDialog : BottomSheetDialogFragment() {
    lateinit var binding: SelectDownloaderBinding
    lateinit var viewModel: MovieViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SelectDownloaderBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null result returns before any listener is set and leaves viewModel unassigned.
        viewModel = getMovieViewModel(this) ?: return
        val link = viewModel.baseViewModel.currentLink.value
        // Marked before validation, so a link whose URL fails the check is still marked viewed.
        link?.viewed = true
        // A missing link or URL is passed to the validator as "".
        val url = link?.url ?: ""
        if (UrlValidator.isValidUrl(url)) {
            binding.btnFirst.setOnClickListener(
                DownloadClickListener(
                    this,
                    url,
                    DEFAULT_MODE
                )
            )
            binding.btnSecond.setOnClickListener(
                DownloadClickListener(
                    this,
                    url,
                    1
                )
            )
            binding.btnThird.setOnClickListener(
                DownloadClickListener(
                    this,
                    url,
                    2
                )
            )
        } else {
            viewModel.baseViewModel.errorMsg = "لینک خرابه"
        }
    }

    fun downloadWithAdm(title: String, url: String, vipNeeded: Boolean) {
        Log.i("Application", "downloadWithAdm: ")
        // When VIP is needed, a true result from showVipDialog ends the method before any intent
        // is built.
        if (vipNeeded)
            if (showVipDialog(
                    ViewModelProvider(requireActivity()).get(AccountViewModel::class),
                    this
                )
            ) return
        try {
            val intent =
                PlayerLauncher.PlayerLauncherHelper.createIntentAndCheckInstall(
                    requireContext(), PlayerLauncher.ADM, viewModel.baseViewModel
                )
            // viewLink runs only when an intent was created. runIntent is given ADM's package and
            // the url, not that intent.
            if (intent != null) {
                viewModel.viewLink(true)
                PlayerLauncher.PlayerLauncherHelper.runIntent(
                    requireContext(),
                    PlayerLauncher.ADM,
                    url
                )
            }
        } catch (e: Exception) {
            // An exception whose message is null is dropped without setting errorMsg.
            e.message?.let { viewModel.baseViewModel.errorMsg = it }
        }
    }

    fun canDownload(): Boolean {
        Log.i(AppConstants.TAG, "canDownload: ${viewModel.baseViewModel.homeData.value?.downloads}")
        // Only the exact value "yes" allows download without a dialog; a null homeData or any
        // other value falls through.
        if (viewModel.baseViewModel.homeData.value?.downloads == "yes")
            return true
        // The result is inverted, so a true from showVipDialog means the download is refused.
        return showVipDialog(
            ViewModelProvider(requireActivity()).get(AccountViewModel::class),
            this
        ).not()
    }

    companion object {
        /**
         * Mode of the first button; the second and third buttons pass 1 and 2 directly.
         */
        const val DEFAULT_MODE = 0
    }
}
