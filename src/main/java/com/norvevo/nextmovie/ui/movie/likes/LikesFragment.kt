/*
 * Builds a three-column grid of Movie items from a local list that LikesAdapter renders. Each time
 * the view is created it gets a LikesViewModel scoped to this fragment and links it to the
 * BaseViewModel shared by the activity. It then sets up the list and restores a saved layout state
 * if one exists. It seeds the list from the view model's allItems and registers LiveData observers
 * through ObserverWrapper, each with its own LikesCallback code or a ResetCallback.
 */
package com.norvevo.nextmovie.ui.movie.likes

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.norvevo.nextmovie.models.home.Movie
import callbacks.ResetCallback
import likes.LikesAdapter
import likes.LikesCallback
import likes.LikesScrollListener
import likes.ObserverWrapper
import constants.AppConstants
import databinding.FragmentLikesBinding
import base.BaseViewModel

class LikesFragment : Fragment() {
    lateinit var viewModel: LikesViewModel
    var binding: FragmentLikesBinding? = null
    lateinit var baseViewModel: BaseViewModel
    lateinit var dataSet: MutableList<Movie>
    lateinit var adaptor: LikesAdapter
    /**
     * Keyed layout-manager states. Only the entry under "x" is read here, and it is applied only
     * when it is present.
     */
    var scrollStates: HashMap<String, Parcelable> = HashMap()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentLikesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[LikesViewModel::class.java]
        baseViewModel = ViewModelProvider(requireActivity())[BaseViewModel::class.java]
        // The view model gets the shared BaseViewModel before any observer or getResults call
        // runs.
        viewModel.baseViewModel = baseViewModel

        viewModel.loading.observe(
            viewLifecycleOwner, ObserverWrapper(LikesCallback(this, 0))
        )

        val llm = GridLayoutManager(context, 3)
        binding!!.recyclerView.layoutManager = llm

        // The list is rebuilt empty on every view creation, so the adapter never starts with items
        // from an earlier view.
        dataSet = ArrayList()
        adaptor = LikesAdapter(dataSet)
        binding!!.recyclerView.adapter = adaptor
        val listState = scrollStates["x"]
        // With nothing stored under "x", the grid starts at the top.
        if (listState != null) {
            Log.i(AppConstants.TAG, "initScrollListener: restore")
            binding!!.recyclerView.layoutManager?.onRestoreInstanceState(listState)
        }
        binding!!.recyclerView.addOnScrollListener(LikesScrollListener(this))

        viewModel.noResult.observe(
            viewLifecycleOwner, ObserverWrapper(LikesCallback(this, 3))
        )

        // allItems is read right after getResults(false), so the adapter starts with whatever the
        // view model holds at that moment. Later updates are left to the observers below.
        viewModel.getResults(false)
        dataSet.addAll(viewModel.allItems)
        // The list was empty, so the start index works out to zero. For example, 12 items give
        // size 12 minus 12, which inserts 12 items at position 0.
        adaptor.notifyItemRangeInserted(
            dataSet.size - viewModel.allItems.size, viewModel.allItems.size
        )
        viewModel.items.observe(
            viewLifecycleOwner, ObserverWrapper(LikesCallback(this, 1))
        )

        viewModel.deleteItem.observe(viewLifecycleOwner, ObserverWrapper(LikesCallback(this, 2)))

        viewModel.resetDataset.observe(
            viewLifecycleOwner,
            ObserverWrapper(
                ResetCallback(15)
            )
        )

    }

}
