/*
 * Turns a submitted search into fragment state and a refresh. It trims the text and records
 * whether it is usable, stores the previous and new query on the fragment and the shared view
 * model, then hides the keyboard and refreshes the results.
 */
package querylistener

import androidx.appcompat.widget.SearchView
import com.norvevo.nextmovie.ui.filter.search.SearchFragment
import filterresults.refreshResults

/** Searches a submitted query, unless it is empty; an unchanged query keeps its results. */
class SearchQueryListener(private val searchView: SearchView, private val fragment: SearchFragment) :
    SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        val q = query.trim()
        fragment.validQuery = q.isNotEmpty()
        if (!fragment.validQuery) return true
        // This must run before the next line, or the previous query is lost.
        fragment.lastQuery = fragment.searchQuery
        fragment.searchQuery = q
        fragment.baseViewModel.searchQuery = q
        searchView.clearFocus()
        refreshResults(fragment)
        return true
    }

    override fun onQueryTextChange(newText: String) = false
}
