package dialogs

import android.content.DialogInterface
import com.norvevo.nextmovie.models.home.CheckVersionResponse
import com.norvevo.nextmovie.ui.setting.SettingsFragment
import constants.AppConstants

/** 1: the update dialog's download button, opening the update link, or the site when there is none. */
class DialogClickListener(private val i: Int, private val response: CheckVersionResponse, private val fragment: SettingsFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (i == 1) fragment.viewModel.setUrl(response.update_link.takeUnless { it.isNullOrBlank() } ?: "${AppConstants.WEBSITE_LINK}?update=true")
    }
}
