/*
 * Shows the search bar on the shared filter-results screen and brings back a saved query. The four
 * overrides let the base fragment read and set two flags, and both start true. onViewCreated makes
 * the search layout visible and attaches SearchQueryListener. It then submits the query held in
 * baseViewModel again, and asks for a results refresh only when that query differs from
 * lastSearchQuery.
 */
package com.norvevo.nextmovie.ui.filter.search

import android.os.Bundle
import android.util.Log
import android.view.View
import com.norvevo.nextmovie.ui.filter.FilterResultsBaseFragment
import querylistener.SearchQueryListener
import constants.AppConstants

class SearchFragment : FilterResultsBaseFragment() {

    var searchQuery: String = ""
    var lastQuery: String = ""
    private var searchActive = true
    private var searchPageActive = true

    // Written by the query listener, never read here
    var validQuery: Boolean = false

    override fun isSearch(): Boolean {
        return searchActive
    }

    override fun isSearchPage(): Boolean {
        return searchPageActive
    }

    override fun setSearch(search: Boolean) {
        searchActive = search
    }

    override fun setSearchPage(searchPage: Boolean) {
        searchPageActive = searchPage
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.searchLayout.visibility = View.VISIBLE
        val searchView = binding.search
        searchView.requestFocus()
        // The listener is attached before setQuery so that the restored query reaches it on
        // submit.
        searchView.setOnQueryTextListener(SearchQueryListener(searchView, this));
        searchQuery = baseViewModel.searchQuery
        if (searchQuery.isNotBlank()) {
            Log.i(AppConstants.TAG, "initSearch: $searchQuery")
            // Passing true submits the text, so the listener handles it as a typed search.
            searchView.setQuery(searchQuery, true)
            // If the query matches the last one searched, no refresh is requested.
            if (searchQuery != baseViewModel.lastSearchQuery) {
                baseViewModel.setRefreshFilterResults()
            }
        }
    }
}
