/*
 * Shows stars in a three-column grid under a search bar, using two view models scoped to the
 * activity. onViewCreated gets StarsViewModel and BaseViewModel, links them, and builds the grid
 * and adapter. It then starts collectStars and collectSearchStars in lifecycleScope. The adapter
 * redraws whenever refreshStars emits true. A saved star query is submitted again, and a refresh
 * is requested only when it differs from lastStarsSearchQuery.
 */
package com.norvevo.nextmovie.ui.filter.star

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.norvevo.nextmovie.models.home.Star
import base.BaseViewModel
import stars.StarsAdapter
import stars.StarsSearchQueryListener
import stars.StarsViewModel
import stars.collectSearchStars
import stars.collectStars
import kotlinx.coroutines.launch
import constants.AppConstants
import databinding.FragmentStarsBinding

class StarsFragment : Fragment() {

    /**
     * Assigned in onCreateView, and every use asserts non-null, so it is only read after
     * inflation.
     */
    private var binding: FragmentStarsBinding? = null
    lateinit var dataSet: List<Star>
    lateinit var adaptor: StarsAdapter
    lateinit var viewModel: StarsViewModel
    lateinit var baseViewModel: BaseViewModel

    var starsSearchQuery: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentStarsBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Activity scope keeps this state across fragment re-creation and shares it with other
        // fragments of the activity.
        viewModel = ViewModelProvider(requireActivity())[StarsViewModel::class.java]
        baseViewModel = ViewModelProvider(requireActivity())[BaseViewModel::class.java]
        // Linked before either collector is launched, so they run with the base model set.
        viewModel.setBaseViewModel(baseViewModel)

        //RecyclerView
        val layoutManager = GridLayoutManager(context, 3)
        binding!!.recyclerView.layoutManager = layoutManager
        // Starts empty, and the adapter is created with no data passed in.
        dataSet = ArrayList()
        adaptor = StarsAdapter().also {
            binding!!.recyclerView.adapter = it
        }

        lifecycleScope.launch {
            collectStars(viewModel = viewModel)
        }

        baseViewModel.refreshStars.observe(viewLifecycleOwner) { isRefresh ->
            Log.i(AppConstants.TAG, "isRefresh: $isRefresh")
            // Null or false values are ignored, and true redraws the whole grid.
            if (isRefresh == true) adaptor.notifyDataSetChanged()
        }

        //SearchBar
        val searchView = binding!!.search
        searchView.requestFocus()
        // Attached before setQuery so the restored query is delivered to this listener.
        searchView.setOnQueryTextListener(StarsSearchQueryListener(searchView, this));
        val searchStarsQuery = baseViewModel.searchStarsQuery
        if (searchStarsQuery.isNotBlank()) {
            Log.i(AppConstants.TAG, "initSearch: $searchStarsQuery")
            searchView.setQuery(searchStarsQuery, true)
            // A matching query means the stars shown already fit it, so no refresh is asked for.
            if (searchStarsQuery != baseViewModel.lastStarsSearchQuery) {
                baseViewModel.setRefreshStars()
            }
        }

        lifecycleScope.launch {
            // Receives the fragment itself rather than the view model.
            collectSearchStars(this@StarsFragment)
        }
    }

}
