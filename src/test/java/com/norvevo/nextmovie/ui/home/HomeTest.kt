package com.norvevo.nextmovie.ui.home

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvevo.nextmovie.AppTest
import com.nextappstm.nextmovie.R
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsRowsFromTheBackend() {
        launch()
        waitFor("home rows") { (screen as HomeFragment).binding.slidesRecyclerView.adapter?.itemCount == 5 }
        val rows = (screen as HomeFragment).binding.slidesRecyclerView
        idle(300)
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("ژانرها", first.findViewById<TextView>(R.id.title).text.toString())
        val items = first.findViewById<RecyclerView>(R.id.items)
        assertEquals(3, items.adapter!!.itemCount)
    }
}
