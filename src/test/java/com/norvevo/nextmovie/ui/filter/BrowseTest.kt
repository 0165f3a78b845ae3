/*
 * Robolectric tests of browsing against the test backend. They cover genre and country pages, the
 * movies and series tabs with their filter panel, title search, star search and similar items.
 * Helpers open the menu or a bottom tab, apply a filter by spinner indexes and submit searches.
 * Each check waits until the visible result titles match, using the titles and orders the
 * backend's fixed catalog returns.
 */
package com.norvevo.nextmovie.ui.filter

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.AppTest
import com.norvevo.nextmovie.ui.filter.search.SearchFragment
import com.norvevo.nextmovie.ui.home.HomeFragment
import com.norvevo.nextmovie.ui.paging.SearchItemsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseTest : AppTest() {
    private val cast = "Cast Away"
    private val sep = "A Separation"
    /**
     * Only valid while the shown screen is a FilterResultsBaseFragment; otherwise the cast throws.
     */
    private val results get() = (screen as FilterResultsBaseFragment).binding.resultsList

    private fun home() = launch().also { waitFor("home") { base.homeData.value != null } }
    /**
     * Clicks the options menu item through Robolectric's activity shadow.
     */
    private fun menu(id: Int) = shadowOf(activity).clickMenuItem(id).also { idle() }
    private fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = id
        idle()
    }
    /**
     * Compares the titles of the laid-out children exactly and in order, so passing no titles
     * means an empty list.
     */
    private fun shows(rv: RecyclerView, vararg t: String) = waitFor(t.joinToString()) {
        rv.children.map { it.findViewById<TextView>(R.id.title).text.toString() }.toList() == t.toList()
    }
    /** Opens the filter panel, picks a genre and a sort and applies them. */
    private fun filter(genre: Int, sort: Int) = (screen as FilterResultsBaseFragment).binding.let {
        click(it.filterHeader)
        it.genreSpinner.setSelection(genre)
        it.sortSpinner.setSelection(sort)
        click(it.filterButton)
    }
    /**
     * Passing true submits the query, running the listener's submit path as pressing search does.
     */
    private fun search(q: String) = (screen as SearchFragment).binding.search.setQuery(q, true).also { idle() }

    @Test
    fun genreGridOpensTheGenreResults() {
        home()
        menu(R.id.genres)
        val grid = find<RecyclerView>(R.id.recyclerView)
        shows(grid, "اکشن", "درام", "کمدی")
        click(grid.getChildAt(0))
        assertEquals("اکشن", activity.title)
        shows(results, "Band of Brothers", cast)
    }

    @Test
    fun homeCountryShowsItsResults() {
        home()
        val rows = (screen as HomeFragment).binding.slidesRecyclerView
        waitFor("rows") { rows.adapter?.itemCount == 5 }
        // Row 2, the country row, must be scrolled into view before its view holder and inner list
        // exist.
        rows.scrollToPosition(2)
        val row = { rows.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<RecyclerView>(R.id.items) }
        waitFor("countries") { row()?.childCount == 2 }
        click(row()!!.getChildAt(0))
        assertEquals("ایران", activity.title)
        shows(results, "Shahrzad", sep)
        tab(R.id.filterResultsMoviesFragment)
        // Genre index 2 keeps only these two movies.
        filter(2, 0)
        shows(results, cast, sep)
    }

    @Test
    fun seriesTabAndFilterToggle() {
        home()
        tab(R.id.filterResultsSeriesFragment)
        shows(results, "Band of Brothers", "Shahrzad")
        val b = (screen as FilterResultsBaseFragment).binding
        click(b.filterHeader)
        assertTrue(b.filterPanel.isShown)
    }

    @Test
    fun moviesByGenreInEachSortOrder() {
        home()
        tab(R.id.filterResultsMoviesFragment)
        shows(results, "Big", cast, sep)
        // The expected order for sort indexes 0 to 3 in turn, each applied under genre index 2.
        listOf(listOf(cast, sep), listOf(sep, cast), listOf(sep, cast), listOf(cast, sep)).forEachIndexed { i, t ->
            filter(2, i)
            shows(results, *t.toTypedArray())
        }
    }

    @Test
    fun searchTitleEmptyAndNoMatch() {
        home()
        tab(R.id.searchFragment)
        search("cast")
        shows(results, cast)
        search("  ")
        // A blank query is not searched, so the previous results stay.
        shows(results, cast)
        search("zzz")
        waitFor("no result") { (screen as SearchFragment).binding.noResult.isShown }
        shows(results)
    }

    @Test
    fun restoredQueryReloadsOnlyWhenChanged() {
        home()
        tab(R.id.searchFragment)
        search("cast")
        shows(results, cast)
        val vm = (screen as SearchFragment).viewModel
        // Kept so the assertSame below can prove that returning to the tab reuses the loaded list
        // instead of reloading.
        val loaded = vm.items.value
        tab(R.id.homeFragment)
        tab(R.id.searchFragment)
        shows(results, cast)
        assertSame(loaded, vm.items.value)
        (screen as SearchFragment).binding.search.let { assertEquals("cast", it.query.toString()); assertFalse(it.isIconified) }
        // Changing the stored query makes the restored search differ, so this return to the tab
        // must load the new results.
        base.searchQuery = "big"
        tab(R.id.homeFragment)
        tab(R.id.searchFragment)
        shows(results, "Big")
    }

    @Test
    fun starsListAndSearchByName() {
        home()
        menu(R.id.starsFragment)
        val grid = find<RecyclerView>(R.id.recyclerView)
        shows(grid, "Leila Hatami", "Tom Hanks", "Peyman Maadi")
        val field = find<SearchView>(R.id.search)
        assertFalse(field.isIconified)
        field.setQuery("tom", true)
        shows(grid, "Tom Hanks")
        // Clearing the field without submitting still reloads, through the blank-text path of
        // onQueryTextChange.
        field.setQuery("", false)
        shows(grid, "Leila Hatami", "Tom Hanks", "Peyman Maadi")
    }

    @Test
    fun searchItemsOpens() {
        home()
        menu(R.id.searchItemsFragment)
        assertTrue(screen is SearchItemsFragment)
    }

    @Test
    fun similarShowsItemsSharingAGenre() {
        home()
        // Uses the first item of the first home slide row as the current movie.
        base.currentMovie.value = base.homeData.value!!.slides.movies[0].items[0]
        navigate(R.id.similarFragment)
        shows(results, cast, "Shahrzad", "Band of Brothers")
    }
}
