package home

import account.AccountViewModel
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.HomeApi
import com.norvevo.nextmovie.models.home.BaseResponseModel
import constants.AppConstants
import utils.AppInfo

class HomeViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    lateinit var accountViewModel: AccountViewModel

    /** Every failed load, for the errors list of the no-connection screen. */
    val errors = mutableListOf<String>()
    val shouldCloseApp = MutableLiveData(false)
    val isVpnOn = MutableLiveData(false)
    val noConnection = MutableLiveData(false)
    val checkVersionResponse = MutableLiveData<BaseResponseModel?>()

    /**
     * Loads the home data into BaseViewModel, unless it is already there and getNew is false, then checks the
     * app's version. A failure shows the no-connection screen, and the VPN dialog when a VPN is on.
     */
    suspend fun retrieveFilters(getNew: Boolean, context: Context) {
        if (!getNew && baseViewModel.homeData.value != null) return
        val api = Api.create<HomeApi>()
        try {
            val home = api.home().data
            noConnection.value = false
            baseViewModel.showLoginMenus.value = !home.slides.pass
            baseViewModel.homeData.value = home
            baseViewModel.banners.value = home.banners
            if (home.close_app == true) shouldCloseApp.value = true
        } catch (e: Exception) {
            errors.add("${e.javaClass.simpleName}: ${e.message}")
            noConnection.value = true
            val cm = context.getSystemService(ConnectivityManager::class.java)
            isVpnOn.value = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            return
        }
        try {
            val version = api.checkVersion(AppInfo.getAppVersion(context))
            checkVersionResponse.value = BaseResponseModel(version.data, version.message)
        } catch (e: Exception) {
            Log.i(AppConstants.TAG, "checkVersion: ${e.message}")
        }
    }
}
