/*
 * Shows a three-column grid of results with a SimilarAdapter, and the same screen is reused for
 * filter, search and similar-title views. Both view models come from the activity, so state is
 * shared with other fragments there. The current navigation destination decides the behaviour: the
 * movie and series destinations write the content type into the shared filters, show the filter
 * header and fill the genre and sort spinners, and every other destination hides the header.
 * Loading, observing and click handling go to helpers in filterresults, which receive the fragment
 * and work through its public members. initResultsViewModel must assign viewModel before the base
 * view model is attached to it.
 */
package com.norvevo.nextmovie.ui.filter

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.movie.filter.SortItem
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import filterresults.createClickListener
import filterresults.createObserver
import filterresults.loadGenres
import filterresults.loadSimilarMovies
import filterresults.loadSortedResults
import filterresults.refreshResults
import filteritems.FilterItemsViewModel
import filteritems.SimilarAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import constants.AppConstants
import databinding.FragmentFilterItemListBinding

open class FilterResultsBaseFragment : Fragment() {
    /**
     * Read through isSearch, which subclasses may override to use their own storage instead, so
     * this field can be bypassed.
     */
    private var search: Boolean = false

    private var searchPage: Boolean = false

    /**
     * Assigned in onViewCreated, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var baseViewModel: BaseViewModel


    open fun isSearch(): Boolean {
        return search
    }


    open fun setSearch(search: Boolean) {
        this.search = search
    }

    open fun isSearchPage(): Boolean {
        return searchPage
    }

    open fun setSearchPage(searchPage: Boolean) {
        this.searchPage = searchPage
    }

    private lateinit var _binding: FragmentFilterItemListBinding

    /**
     * Only valid after onCreateView has assigned _binding.
     */
    val binding: FragmentFilterItemListBinding get() = _binding
    lateinit var dataSet: MutableList<Movie>
    private lateinit var similarAdaptor: SimilarAdapter
    lateinit var viewModel: FilterItemsViewModel
    /**
     * Stays null on non-filter destinations, or when home data has no slides or genres.
     */
    var genreRawList: List<Genre>? = null;

    /**
     * Empty until the filter-header branch of onViewCreated fills it, and each entry pairs a label
     * with a sort direction and field.
     */
    var sortItems = mutableListOf<SortItem>()

    /**
     * Builds the content type in three passes, and later passes override earlier ones. For
     * example, a null type with a genre set gives "filters_movie", but the filterResultsFragment
     * destination always yields "filters_item", and a search page yields "search".
     */
    fun updateContentType() {
        // Sorting counts only when both order and order_by are non-null.
        val sort = baseViewModel.filters.value?.order !== null && baseViewModel.filters.value?.order_by !== null
        type = baseViewModel.filters.value?.type ?: "movie";
        type =
            if (baseViewModel.filters.value?.genre !== null || sort)
                "filters_${type}"
            else
                type;

        type = when {
            findNavController().currentDestination?.id == R.id.filterResultsFragment -> "filters_item"
            isSearchPage() -> "search"
            else -> type;
        }
        viewModel.contentType = type;
    }

    /**
     * Only assigned in updateContentType.
     */
    private lateinit var type: String
    /**
     * Open so subclasses can supply the view model, and onViewCreated depends on it being set when
     * this returns.
     */
    open fun initResultsViewModel() {
        viewModel = ViewModelProvider(requireActivity())[FilterItemsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentFilterItemListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before viewModel is used on the lines below.
        initResultsViewModel();

        baseViewModel = ViewModelProvider(requireActivity())[BaseViewModel::class.java]
        viewModel.baseViewModel = baseViewModel
        // Any destination other than these two gives null, so updateContentType then falls back to
        // "movie". If filters has no value, nothing is written.
        val type = when (findNavController().currentDestination?.id) {
            R.id.filterResultsMoviesFragment -> "movie"
            R.id.filterResultsSeriesFragment -> "series"
            else -> null
        }

        baseViewModel.filters.value?.type = type;

        viewModel.search = isSearch()
        this.binding.resultsList.layoutManager = GridLayoutManager(
            this.context, 3
        )

        // Replaced with a fresh empty list each time the view is created.
        dataSet = mutableListOf()

        similarAdaptor = SimilarAdapter()

        binding.resultsList.adapter = similarAdaptor

        lifecycleScope.launch {
            loadSimilarMovies(this@FilterResultsBaseFragment)
        }

        viewModel.noResult.observe(viewLifecycleOwner, createObserver(this, 1))

        val destinationsInit = listOf(R.id.filterResultsMoviesFragment, R.id.filterResultsSeriesFragment);
        val currentDestinationId = findNavController().currentDestination?.id;
        // A null destination id is not in the list, so the header is hidden too.
        if(currentDestinationId !in destinationsInit) {
            binding.filterHeader.visibility = View.GONE
        } else {
            Log.i(AppConstants.TAG, "initFilters: show: ${viewModel.showFilters.value}")

            binding.filterHeader.setOnClickListener(createClickListener(this, 0))
            binding.filterButton.setOnClickListener(createClickListener(this, 1));

            genreRawList = baseViewModel.homeData.value?.slides?.genres
            val titles = (genreRawList?.map { it.title } ?: emptyList()).toMutableList()
            // Because of this fixed first entry, spinner position n matches genreRawList[n-1], and
            // position 0 has no genre.
            titles.add(0, "همه ژانرها")

            // Creating adapter for spinner
            val genreAdapter: ArrayAdapter<String> =
                ArrayAdapter<String>(
                    requireContext(),
                    R.layout.filter_spinner_item,
                    titles
                )

            binding.genreSpinner.adapter = genreAdapter

            // Spinner positions follow this order, since orderByItems maps the titles in the same
            // sequence.
            sortItems = mutableListOf(
                SortItem("جدیدترین\u200cها", "desc", "updated_at"),
                SortItem("بیشترین امتیاز", "desc", "imdb_rating"),
                SortItem("به ترتیب عنوان", "asc", "title"),
                SortItem("به ترتیب سال ساخت", "asc", "year"),
            )

            val orderByItems  = sortItems.map { it.title }

            // Creating adapter for spinner
            val sortAdapter: ArrayAdapter<String> =
                ArrayAdapter<String>(
                    requireContext(),
                    R.layout.filter_spinner_item,
                    orderByItems
                )

// attaching data adapter to spinner
            binding.sortSpinner.adapter = sortAdapter

            viewModel.showFilters.observe(viewLifecycleOwner, createObserver(this, 2))

            lifecycleScope.launch(Dispatchers.Main) {
                loadGenres(this@FilterResultsBaseFragment)
            }

            // The lists are captured as they are when the job is started
            val sortList = sortItems
            val genreList = genreRawList
            lifecycleScope.launch(Dispatchers.Main) {
                loadSortedResults(this@FilterResultsBaseFragment, sortList, genreList)
            }
        }



        // Runs after the type was written into filters, which it reads. It is also called before
        // refreshResults is launched.
        updateContentType();

        lifecycleScope.launch {
            refreshResults(this@FilterResultsBaseFragment)
        }

        // The same fragment is passed to every helper, and the numeric argument selects which
        // observer or listener is created.
        baseViewModel.refreshFilterResults.observe(
            viewLifecycleOwner, createObserver(this, 0)
        );

        binding.actionButton.setOnClickListener(createClickListener(this, 2))
    }
}
