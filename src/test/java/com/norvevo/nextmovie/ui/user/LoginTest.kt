/*
 * Walks one number through registration and a later login, checking each refusal on the way; the
 * second half needs the account the first half made, so the order must stay.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginTest : AppTest() {
    private fun <T : View> v(id: Int): T = screen.view!!.findViewById(id)

    private fun type(field: Int, text: String, button: Int) {
        v<TextInputLayout>(field).editText!!.setText(text)
        click(v(button))
    }

    private fun mobile(number: String) {
        type(R.id.editTextNumber, number, R.id.loginButton)
        // Returns only once the code step is on show, so callers can type the code straight away.
        waitFor("otp step") { v<View>(R.id.otpStep).isShown }
    }

    @Test
    fun newNumberRegistersThenKnownNumberLogsInDirectly() {
        launch()
        click(find(R.id.accountFragment))
        waitFor("login asked") { screen is LoginFragment }
        type(R.id.editTextNumber, "0912", R.id.loginButton)
        // A four-digit number is refused on the field, and no code reaches the outbox.
        assertTrue(v<TextInputLayout>(R.id.editTextNumber).error != null && backend.outbox.isEmpty())
        mobile("09121234567")
        val resend = v<TextView>(R.id.resendButton)
        assertTrue(!resend.isEnabled && resend.text.startsWith("("))
        type(R.id.otpText, "", R.id.otpButton)
        assertEquals("کد فعال‌سازی نمی‌تواند خالی باشد.", v<TextInputLayout>(R.id.otpText).error)
        // 000000 is below 100000, the smallest code the backend draws, so it can never match.
        type(R.id.otpText, "000000", R.id.otpButton)
        waitFor("wrong code refused") { ShadowToast.getTextOfLatestToast() == "کد فعال‌سازی اشتباه است" }
        // Main-looper time jumps 61 seconds, past the 60-second resend wait, so the resend click
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        click(resend)
        // Two entries: the first code and the resent one.
        waitFor("new code") { backend.outbox.size == 2 }
        type(R.id.otpText, backend.outbox.last().second, R.id.otpButton)
        waitFor("token") { Api.token != null }
        click(v(R.id.confirmButton))
        waitFor("home") { screen is HomeFragment }
        assertEquals(R.id.homeFragment, find<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        // The name comes from the account id, which is 1 for the first account.
        assertEquals("user1", backend.users["09121234567"]!!["username"].asString)

        activity.logout()
        navigate(R.id.loginFragment)
        mobile("09121234567")
        type(R.id.otpText, backend.outbox.last().second, R.id.otpButton)
        waitFor("known number goes home") { screen is HomeFragment }
        // Logging in again reused the account rather than making a second one.
        assertEquals(1, backend.users.size)
    }
}
