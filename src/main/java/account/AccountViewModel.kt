package account

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.HomeApi
import com.norvevo.nextmovie.models.user.Account
import constants.AppConstants
import kotlinx.coroutines.launch

class AccountViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val account = MutableLiveData<Account>()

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
}
