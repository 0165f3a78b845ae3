/*
 * Tests for the account screens: login gating and logout, profile editing, the profile and its
 * reminders, tickets, and the subscription page. Backend users are looked up by phone number and
 * changed in place, so fields such as username take effect on the next fetch. `v` reads views from
 * whichever fragment is current, and the subscription test reads a Compose semantics tree instead.
 */
package com.norvevo.nextmovie.ui.user

import account.AccountViewModel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import user.ProfileViewModel

class AccountTest : AppTest() {
    private val accounts get() = ViewModelProvider(activity)[AccountViewModel::class.java]
    private val user get() = backend.users["09121234567"]!!
    /**
     * The cast to `T` is unchecked, and it fails only where the view is used.
     */
    private fun <T : View> v(id: Int): T = screen.view!!.findViewById(id)

    @Test
    fun accountPageNeedsLoginShowsUserAndLogsOut() {
        launch()
        click(find(R.id.accountFragment))
        waitFor("login asked") { screen is LoginFragment }
        login()
        // The username is changed on the backend after login, so it reaches the screen only
        // through the account page's own fetch.
        user.addProperty("username", "sara")
        navigate(R.id.accountFragment)
        waitFor("user view") { v<TextView>(R.id.username).text == "sara" }
        click(v(R.id.logoutButton))
        waitFor("guest view") { v<View>(R.id.guestView).isShown }
        // The guest view must be as tall as its parent, so it covers the profile behind it.
        v<View>(R.id.guestView).let { assertEquals("covers the profile", (it.parent as View).height, it.height) }
        assertNull(Api.token)
    }

    @Test
    fun editProfileKeepsUsernameRulesAndSaves() {
        launch()
        login()
        user.addProperty("username", "sara")
        accounts.getMe()
        navigate(R.id.editProfileFragment)
        val username = v<TextInputLayout>(R.id.etUsername)
        waitFor("fields") { username.editText!!.text.toString() == "sara" }
        // "ab_" must raise an error on the field, while "sara_2" must leave none.
        username.editText!!.setText("ab_")
        assertTrue(username.error != null)
        click(v(R.id.saveButton))
        username.editText!!.setText("sara_2")
        assertNull(username.error)
        v<TextInputLayout>(R.id.etName).editText!!.setText("Sara")
        backend.failing = true
        click(v(R.id.saveButton))
        // After a failed save, loading must be false and the save button enabled again, so a
        // second attempt is possible.
        waitFor("save again after a failure") { accounts.loading.value == false && v<View>(R.id.saveButton).isEnabled }
        backend.failing = false
        click(v(R.id.saveButton))
        waitFor("saved") { accounts.account.value?.username == "sara_2" }
        assertEquals("Sara", user["fullName"].asString)
    }

    @Test
    fun profileShowsUserAgeAndCurrentReminders() {
        launch()
        login()
        user.addProperty("username", "sara")
        navigate(R.id.profileFragment)
        waitFor("reminders") { v<TextView>(R.id.bio).text.lines().size == 2 }
        assertEquals("sara", v<TextView>(R.id.username).text)
        // The new account's line is expected to start with "0 ". The second user was created ten
        // days ago (10 × 86,400,000 ms) and is expected to show an age of 10.
        assertTrue(v<TextView>(R.id.fullName).text.startsWith("0 "))
        assertFalse(v<View>(R.id.logoutButton).isShown)
        login("09351234567")
        backend.users["09351234567"]!!.addProperty("created", System.currentTimeMillis() - 10 * 86_400_000L)
        navigate(R.id.profileFragment)
        val profile = ViewModelProvider(activity)[ProfileViewModel::class.java]
        waitFor("the other user's reminders") { profile.account.value?.age == 10 && v<TextView>(R.id.bio).text.lines().size == 1 }
        // With an argument of 0, one reminder is expected to remain.
        profile.upComingReminders(0)
        idle(300)
        assertEquals(1, profile.reminders.value!!.size)
    }

    @Test
    fun ticketSavedAppearsAndCancelledDoesNot() {
        launch()
        login()
        navigate(R.id.ticketsFragment)
        waitFor("no tickets") { v<View>(R.id.noResultText).isShown }
        fun write(text: String, button: Int) {
            click(v(R.id.addTicketButton))
            // The new-ticket sheet is assumed to be the screen's only child fragment, so
            // `single()` throws if any other child is present.
            val sheet = screen.childFragmentManager.fragments.single() as NewTicketBottomSheetDialog
            sheet.binding.ticketInput.setText(text)
            sheet.view!!.findViewById<View>(button).performClick()
            idle(300)
        }
        write("لینک خراب است", R.id.saveButton)
        val list = v<RecyclerView>(R.id.ticketsList)
        waitFor("ticket shown") { list.adapter!!.itemCount == 1 }
        write("بی‌خیال", R.id.cancelButton)
        // Cancel must not add a ticket, so the count stays at one.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun subscriptionShowsPlansAndPurchaseStaysUnpaid() {
        launch()
        login()
        navigate(R.id.accountFragment)
        click(v(R.id.buyVipButton))
        // Walks the unmerged semantics tree depth-first, because the plans are drawn with Compose
        // inside the screen's first child view.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        fun nodes() = all(((screen.view as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
        fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""
        waitFor("plans") { nodes().count { "تومان" in text(it) } == 2 }
        // Calls the plan node's click action directly, because there is no view to click.
        nodes().first { "یک ماهه" in text(it) }.config[SemanticsActions.OnClick].action!!()
        waitFor("unpaid") { nodes().any { "پرداخت انجام نشد" in text(it) } }
        // The purchase is expected to fail, so the account keeps no subscription.
        assertNull(accounts.account.value!!.sub)
    }
}
