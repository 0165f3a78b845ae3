package com.norvevo.nextmovie.ui.user

import account.AccountViewModel
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import androidx.navigation.Navigation
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.api.Api

/** A valid Iranian mobile number (09 and nine digits); otherwise the reason is put in error. */
fun LoginFragment.checkMobileNumber(number: String): Boolean {
    error = if (number.matches(Regex("09\\d{9}"))) "" else "شماره موبایل معتبر نیست؛ مثل 09121234567"
    return error.isEmpty()
}

fun FragmentActivity.gotoLogin() = Navigation.findNavController(this, R.id.navHost).navigate(R.id.loginFragment)

/** Forgets the token and reloads the account, which is then a guest. */
fun FragmentActivity.logout() {
    Api.token = null
    ViewModelProvider(this)[AccountViewModel::class.java].getMe()
}

class NavigationGraphXmlArgs(val accountToClear: Int = 0) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = NavigationGraphXmlArgs(bundle.getInt("accountToClear", 0))
    }
}

object LoginFragmentDirections {
    fun actionGlobalHomeFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_homeFragment)
    fun actionLoginFragmentToHomeFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_loginFragment_to_homeFragment)
}
