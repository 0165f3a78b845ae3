/*
 * Tests for the likes screen. Likes are created through the social API client, which bypasses the
 * UI, and then the likes menu item is opened. `open` waits only for the first page of results. The
 * tests then check paging on scroll, deletion on the backend, and the adapter update sent when the
 * screen's view is rebuilt.
 */
package com.norvevo.nextmovie.ui.movie

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.SocialApi
import com.norvevo.nextmovie.ui.movie.likes.LikesFragment
import kotlinx.coroutines.runBlocking
import likes.LikesAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LikesTest : AppTest() {
    private val api get() = Api.create<SocialApi>()

    private fun open(vararg ids: Int): LikesFragment {
        launch(); login()
        // Likes are made in id order, so the list shows them newest first: ids 1 to 5 come back as
        // 5, 4, 3, 2, 1.
        runBlocking { ids.forEach { api.like(it) } }
        shadowOf(activity).clickMenuItem(R.id.likesFragment)
        idle()
        // Waits for the first page, which is the smaller of the id count and 3. Five ids wait for
        // 3 items, while two ids wait for both.
        return (screen as LikesFragment).also { f -> waitFor("likes") { f.dataSet.size >= ids.size.coerceAtMost(3) } }
    }

    @Test
    fun twoPagesOnScrollAndDelete() {
        val f = open(1, 2, 3, 4, 5)
        f.binding!!.recyclerView.scrollToPosition(2)
        waitFor("second page") { f.dataSet.size == 5 }
        assertEquals(listOf(5, 4, 3, 2, 1), f.dataSet.map { it.id })
        idle(300)
        // Deleting the item at position 0 removes id 5. The backend's first page then holds the
        // next three: 4, 3, 2.
        click((f.binding!!.recyclerView.findViewHolderForAdapterPosition(0) as LikesAdapter.Holder).binding.delete)
        waitFor("delete") { f.dataSet.size == 4 }
        assertEquals(listOf(4, 3, 2), runBlocking { api.likes(1).data.map { it.id } })
    }

    @Test
    fun backToLikesAnnouncesTheKeptItemsFromTheStart() {
        val f = open(1, 2)
        navigate(R.id.homeFragment)
        var start = -1
        // The callback is registered after leaving likes, so it fires only when popping back
        // recreates the view. At that point it reads RecyclerView's private pending adapter
        // updates by reflection.
        f.parentFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, fr: Fragment, v: View, s: Bundle?) {
                val ops = f.binding!!.recyclerView.field("mAdapterHelper").field("mPendingUpdates") as List<*>
                start = ops.single()!!.field("positionStart") as Int
            }
        }, false)
        activity.navController.popBackStack()
        idle()
        // Exactly one pending update must exist, and it must start at position 0, so the kept
        // items are announced from the start of the list.
        assertEquals(0, start)
    }
}
