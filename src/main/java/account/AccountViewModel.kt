/*
 * Holds the signed-in account as LiveData and replaces it from three backend calls: getMe loads
 * it, and updateProfile and uploadAvatar store the account the backend sends back. getMe catches
 * its own failures and only logs them. The other two go through request, so baseViewModel must be
 * set first (MainActivity sets it before its getMe call), and their errors and messages are shown
 * through it. loading and loadingUpload are separate busy flags for the profile form and the
 * avatar upload.
 */
package account

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.AccountApi
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.HomeApi
import com.norvevo.nextmovie.api.request
import com.norvevo.nextmovie.models.user.Account
import constants.AppConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountViewModel : ViewModel() {
    /**
     * Must be assigned before updateProfile or uploadAvatar run, because it is lateinit and
     * reading it earlier throws.
     */
    lateinit var baseViewModel: BaseViewModel
    val account = MutableLiveData<Account>()
    val loading = MutableLiveData(false)
    val loadingUpload = MutableLiveData(false)

    /** A subscription is what makes an account VIP. */
    val isVip: Boolean get() = account.value?.sub != null

    fun getMe() {
        viewModelScope.launch {
            try {
                account.value = Api.create<HomeApi>().me().data
            } catch (e: Exception) {
                Log.i(AppConstants.TAG, "getMe: ${e.message}")
            }
        }
    }

    fun updateProfile(fullName: String, username: String?, bio: String) = request(baseViewModel, loading) {
        val answer = Api.create<AccountApi>().updateProfile(mapOf("fullName" to fullName, "username" to username, "bio" to bio))
        account.value = answer.data
        // Any message from the backend is shown only after the returned account has been stored.
        answer.message?.let { baseViewModel.msg = it }
    }

    /** Sends the picked image as a data URL, which becomes the account's avatar. */
    fun uploadAvatar(uri: Uri, contentResolver: ContentResolver) = request(baseViewModel, loadingUpload) {
        // The file is read whole on the IO dispatcher so the main thread is not blocked; a null
        // stream fails the !!, and request shows that error.
        val bytes = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
        val url = "data:${contentResolver.getType(uri) ?: "image/*"};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        account.value = Api.create<AccountApi>().uploadAvatar(mapOf("avatar" to url)).data
    }
}
