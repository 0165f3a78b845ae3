package com.norvevo.nextmovie.ui.user

import android.os.Looper
import android.view.View
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginTest : AppTest() {
    private val login get() = screen as LoginFragment
    private val b get() = login.view!!

    private fun submit(mobile: String) {
        login.view!!.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.editTextNumber).editText!!.setText(mobile)
        click(b.findViewById(R.id.loginButton))
    }

    private fun otp(code: String) {
        b.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.otpText).editText!!.setText(code)
        click(b.findViewById(R.id.otpButton))
    }

    @Test
    fun newNumberRegistersThenKnownNumberLogsInDirectly() {
        launch()
        navigate(R.id.loginFragment)
        submit("0912")
        assertNotNull(b.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.editTextNumber).error)
        assertTrue(backend.outbox.isEmpty())
        submit("09121234567")
        waitFor("otp step") { b.findViewById<View>(R.id.otpStep).isShown }
        val resend = b.findViewById<android.widget.TextView>(R.id.resendButton)
        assertTrue(!resend.isEnabled && resend.text.startsWith("("))
        otp("")
        assertEquals("کد فعال‌سازی نمی‌تواند خالی باشد.", b.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.otpText).error)
        otp("000000")
        waitFor("wrong code refused") { ShadowToast.getTextOfLatestToast() == "کد فعال‌سازی اشتباه است" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(resend.isEnabled)
        click(resend)
        waitFor("new code") { backend.outbox.size == 2 }
        otp(backend.outbox.last().second)
        waitFor("token") { Api.token != null }
        click(b.findViewById(R.id.confirmButton))
        waitFor("home") { screen is HomeFragment }
        waitFor("named account") { accountUsername() == "user1" }

        activity.logout()
        navigate(R.id.loginFragment)
        submit("09121234567")
        waitFor("otp step") { b.findViewById<View>(R.id.otpStep).isShown }
        otp(backend.outbox.last().second)
        waitFor("known number goes home") { screen is HomeFragment }
        assertEquals(1, backend.users.size)
    }

    private fun accountUsername() =
        androidx.lifecycle.ViewModelProvider(activity)[account.AccountViewModel::class.java].account.value?.username
}
