/*
 * Result screen for the filterResultsFragment destination, with search enabled by default through
 * its own flag. After the base setup, it titles the activity with the genre title, then the
 * country title, or an empty string.
 */
package com.norvevo.nextmovie.ui.filter

import android.os.Bundle
import android.view.View

class FilterResultsFragment : FilterResultsBaseFragment() {
    private var searchEnabled = true;

    override fun isSearch(): Boolean {
        return searchEnabled
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val filters = baseViewModel.filters.value;

        if (filters !== null) {
            val country = filters.country
            // The genre title wins over the country, and an empty string results when neither is
            // set.
            val title = filters.genre?.title
                ?: if (country != null) country.title else ""

            requireActivity().title = title;
        }
    }


    override fun setSearch(search: Boolean) {
        searchEnabled = search;
    }
}
