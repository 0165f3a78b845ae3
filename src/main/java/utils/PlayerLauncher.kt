package utils

import account.AccountViewModel
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import base.BaseViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.ui.movie.MovieFragment
import moviedetail.MovieViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Hands a link to an installed player or downloader app. */
class PlayerLauncher {
    companion object PlayerLauncherHelper {
        const val ADM = "com.dv.adm"
        const val IDM = "idm.internet.download.manager"

        /** An intent for the app when it is installed; otherwise null, and the user is told. */
        fun createIntentAndCheckInstall(context: Context, packageName: String, baseViewModel: BaseViewModel): Intent? =
            try {
                context.packageManager.getPackageInfo(packageName, 0)
                Intent(Intent.ACTION_VIEW).setPackage(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                baseViewModel.errorMsg = "برنامه $packageName نصب نیست"
                null
            }

        fun runIntent(context: Context, packageName: String, url: String) =
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(packageName))
    }
}

object UrlValidator {
    fun isValidUrl(url: String) = url.toHttpUrlOrNull() != null
}

/** The details screen's MovieViewModel, for a dialog shown on MovieFragment's childFragmentManager. */
fun getMovieViewModel(dialog: Fragment): MovieViewModel? = (dialog.parentFragment as? MovieFragment)?.viewModel

@JvmName("movieViewModelOf")
fun Fragment.getMovieViewModel(): MovieViewModel? = getMovieViewModel(this)

/** True when the account is not VIP: a dialog then offers the buy-subscription page instead. */
fun showVipDialog(accountViewModel: AccountViewModel, fragment: Fragment): Boolean {
    if (accountViewModel.isVip) return false
    val nav = fragment.findNavController()
    MaterialAlertDialogBuilder(fragment.requireContext()).setMessage("این امکان برای کاربران ویژه است")
        .setPositiveButton("خرید اشتراک") { _, _ ->
            (fragment as? DialogFragment)?.dismiss()
            nav.navigate(R.id.buySubscriptionFragment)
        }.setNegativeButton("انصراف", null).show()
    return true
}
