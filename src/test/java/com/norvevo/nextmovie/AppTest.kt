package com.norvevo.nextmovie

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import account.AccountViewModel
import backend.Backend
import com.norvevo.nextmovie.api.Api
import base.BaseViewModel
import com.nextappstm.nextmovie.R
import constants.AppConstants
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the backend stand-in and the app's MainActivity against it, as the app itself runs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val base: BaseViewModel get() = ViewModelProvider(activity)[BaseViewModel::class.java]

    @Before
    fun startBackend() {
        backend = Backend().start()
        AppConstants.API_URL = backend.url + "api/"
    }

    @After
    fun stopBackend() = backend.stop()

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Logs a new user in, as if the login had just succeeded, and waits for the account to show it. */
    fun login(mobile: String = "09121234567") {
        val accounts = ViewModelProvider(activity)[AccountViewModel::class.java]
        waitFor("the guest account of the start") { accounts.account.value != null }
        Api.token = backend.newUser(mobile)["token"].asString
        accounts.getMe()
        waitFor("login") { accounts.account.value?.mobile == mobile }
    }

    /** Runs the main looper until cond holds, while the backend answers on its own threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", cond())
    }

    fun idle(ms: Long = 100) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    /** The screen shown in the nav host now. */
    val screen: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment!!

    fun navigate(id: Int) {
        activity.navController.navigate(id)
        idle()
    }

    fun click(view: View) {
        assertTrue("clicked view is not shown", view.isShown)
        view.performClick()
        idle()
    }

    fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!

    /** A private field's value, as declared in c (the value's own class unless told). */
    fun Any.field(name: String, c: Class<*> = javaClass): Any = c.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
