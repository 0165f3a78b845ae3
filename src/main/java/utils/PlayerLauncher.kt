/*
 * Small helpers for handing a video to another app, checking URLs, reaching the movie screen's
 * view model from a dialog, and putting VIP content behind a dialog.
 */
package utils

import account.AccountViewModel
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import base.BaseViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.ui.movie.MovieFragment
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class PlayerLauncher {
    companion object PlayerLauncherHelper {
        const val ADM = "com.dv.adm"

        fun createIntentAndCheckInstall(context: Context, packageName: String, baseViewModel: BaseViewModel) = try {
            // This throws when the package is not installed; the catch turns that into an error
            // message and a null intent.
            context.packageManager.getPackageInfo(packageName, 0)
            Intent(Intent.ACTION_VIEW).setPackage(packageName)
        } catch (e: Exception) {
            baseViewModel.errorMsg = "$packageName نصب نیست"
            null
        }

        fun runIntent(context: Context, packageName: String, url: String) =
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(packageName))
    }
}

object UrlValidator {
    /**
     * OkHttp returns null for anything that is not a well-formed http or https URL.
     */
    fun isValidUrl(url: String) = url.toHttpUrlOrNull() != null
}

/** For a dialog shown on MovieFragment's childFragmentManager. */
fun getMovieViewModel(dialog: Fragment) = (dialog.parentFragment as? MovieFragment)?.viewModel

/**
 * Without a separate JVM name, this extension and the function above both compile to
 * getMovieViewModel(Fragment) and clash.
 */
@JvmName("movieViewModelOf")
fun Fragment.getMovieViewModel() = getMovieViewModel(this)

/** True (and a dialog leads to buying) when the account is not VIP. */
fun showVipDialog(accountViewModel: AccountViewModel, fragment: Fragment): Boolean {
    if (accountViewModel.isVip) return false
    // Looked up before the dialog shows, while the fragment is attached. The button dismisses a
    // dialog fragment first, then navigates.
    val nav = fragment.findNavController()
    MaterialAlertDialogBuilder(fragment.requireContext()).setMessage("ویژه کاربران VIP").setPositiveButton("خرید اشتراک") { _, _ ->
        (fragment as? DialogFragment)?.dismiss()
        nav.navigate(R.id.buySubscriptionFragment)
    }.show()
    return true
}
