/*
 * Runs a two-step login by code. Submitting a number sends it a code and moves the screen to the
 * code step. Confirming stores the API token, then either finishes or, for a number the backend
 * reports as unregistered, posts a message and waits for registerName.
 */
package user

import account.AccountViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import base.BaseViewModel
import com.norvevo.nextmovie.api.AccountApi
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.Auth
import com.norvevo.nextmovie.api.request

/** Login by a one-time code; a new number then registers, and the backend names its account. */
class LoginViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    lateinit var accountViewModel: AccountViewModel
    val loading = MutableLiveData(false)
    val loadingOtp = MutableLiveData(false)
    val stepMobile = MutableLiveData(true)
    val mobile = MutableLiveData<String>()
    val resendSeconds = MutableLiveData<Int?>()
    val loginDone = MutableLiveData(false)
    var otp = ""
    private var registered = false
    private val api get() = Api.create<AccountApi>()

    fun checkMobileRegistered(number: String) = request(baseViewModel, loading) {
        sent(api.sendOtp(mapOf("mobile" to number)).data)
        mobile.value = number
        stepMobile.value = false
    }

    /**
     * This uses the number saved by checkMobileRegistered, so it must run after that call
     * succeeded; mobile is null before then.
     */
    fun resendOtp() = request(baseViewModel, loadingOtp) { sent(api.sendOtp(mapOf("mobile" to mobile.value!!)).data) }

    private fun sent(auth: Auth) {
        registered = auth.registered
        resendSeconds.value = auth.resend
    }

    fun confirmLogin() = request(baseViewModel, loadingOtp) {
        // registered comes from the last answer to sending a code, and the token is kept in both
        // cases.
        Api.token = api.confirm(mapOf("mobile" to mobile.value!!, "otp" to otp)).data.token
        if (registered) done() else baseViewModel.msg = "شماره جدید است: برای ساخت حساب، ثبت‌نام را بزنید"
    }

    fun registerName() = request(baseViewModel, loadingOtp) {
        api.registerName()
        done()
    }

    private fun done() {
        // Reloads the account before setting loginDone for observers.
        accountViewModel.getMe()
        loginDone.value = true
    }
}
