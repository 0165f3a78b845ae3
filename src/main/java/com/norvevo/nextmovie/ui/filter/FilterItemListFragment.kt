/*
 * Shows the countries or genres from BaseViewModel's home data in a three-column grid.
 * BaseViewModel.filterItemsType selects both the activity title and the list that fills the grid.
 * onViewCreated connects the view models, sets the title, layout manager and adapter, and then
 * calls handelDataset. handelDataset copies the chosen list into dataSet, which is the same list
 * the adapter holds, and reports the inserted range. Data is read once from the current LiveData
 * values and is not observed afterward.
 */
package com.norvevo.nextmovie.ui.filter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import base.BaseViewModel
import filters.FilterItemsAdapter
import filteritems.FilterItemsViewModel
import constants.AppConstants
import databinding.FragmentFilterItemListBinding

class FilterItemListFragment : Fragment() {
    private lateinit var viewModel: FilterItemsViewModel
    private var binding: FragmentFilterItemListBinding? = null

    /**
     * This mutable list is shared with the adapter, so every change to it must be followed by a
     * matching notify call.
     */
    lateinit var dataSet: MutableList<Any>
    private lateinit var adaptor: FilterItemsAdapter
    lateinit var baseViewModel: BaseViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentFilterItemListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // FilterItemsViewModel is scoped to this fragment and receives the activity-scoped
        // BaseViewModel.
        viewModel = ViewModelProvider(this).get(FilterItemsViewModel::class.java)
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        viewModel.baseViewModel = baseViewModel
        // A null type or an unrecognized value gives an empty title.
        val itemTitle =
            baseViewModel.filterItemsType.value?.let {
                when (it) {
                    "countries" -> {
                        "کشورها"
                    }

                    "genres" -> {
                        "ژانرها"
                    }

                    else -> {
                        ""
                    }
                }
            } ?: ""
        requireActivity().setTitle(itemTitle)
        val layoutManager = GridLayoutManager(context, 3)
        binding!!.recyclerView.layoutManager = layoutManager
        dataSet = ArrayList()
        adaptor = FilterItemsAdapter(dataSet)
        binding!!.recyclerView.adapter = adaptor
        handelDataset()
    }

    /**
     * Any type other than "genres", including null, loads countries; missing homeData or slides
     * gives an empty list.
     */
    private fun handelDataset() {
        Log.i(AppConstants.TAG, "handelDataset: ${baseViewModel.filterItemsType.value}")
        val items: List<Any> =
            when (baseViewModel.filterItemsType.value) {
                "countries" -> {
                    baseViewModel.homeData.value?.slides?.countries ?: emptyList()
                }

                "genres" -> {
                    baseViewModel.homeData.value?.slides?.genres ?: emptyList()
                }

                else -> {
                    baseViewModel.homeData.value?.slides?.countries ?: emptyList()
                }
            }
        Log.i(AppConstants.TAG, "handelDataset: $items")
        // Example: with an empty dataSet and 12 items, the adapter is told about 12 insertions
        // starting at position 0.
        val oldSize = dataSet.size
        dataSet.addAll(items)
        adaptor.notifyItemRangeInserted(oldSize, items.size)
    }
}
