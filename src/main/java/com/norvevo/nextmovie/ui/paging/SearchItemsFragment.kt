/*
 * Inflates the search-items layout and gets a SearchItemsViewModel scoped to this fragment,
 * without holding on to either.
 */
package com.norvevo.nextmovie.ui.paging

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import searchitems.SearchItemsViewModel
import databinding.FragmentSearchItemsBinding

class SearchItemsFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle.
         */
        fun newInstance() = SearchItemsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding stays local, so its views can only be reached through the returned root.
        val binding = FragmentSearchItemsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same instance survives configuration changes while the
        // fragment lives.
        val viewModel = ViewModelProvider(this)[SearchItemsViewModel::class.java]
    }

}
