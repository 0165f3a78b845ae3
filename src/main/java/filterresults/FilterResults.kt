package filterresults

import android.view.View
import android.widget.ArrayAdapter
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.movie.filter.SortItem
import com.norvevo.nextmovie.ui.filter.FilterResultsBaseFragment
import filteritems.SimilarAdapter
import kotlinx.coroutines.flow.first

/** 0: reload the results when asked to, 1: show the no-result state, 2: show the filter panel. */
fun createObserver(f: FilterResultsBaseFragment, i: Int) = Observer<Any?> {
    when (i) {
        0 -> if (it == true) {
            f.baseViewModel.refreshFilterResults.value = false
            refreshResults(f)
        }
        1 -> f.binding.noResult.isVisible = it == true
        else -> f.binding.filterPanel.isVisible = it == true
    }
}

/** 0: the header toggles the filter panel, 1: applies the chosen genre and sort order, 2: back to the top. */
fun createClickListener(f: FilterResultsBaseFragment, i: Int) = View.OnClickListener {
    when (i) {
        0 -> f.viewModel.showFilters.value = f.viewModel.showFilters.value != true
        1 -> f.baseViewModel.filters.value?.apply {
            val position = f.binding.genreSpinner.selectedItemPosition
            genre = if (position > 0) f.genreRawList?.get(position - 1) else null
            val sort = f.sortItems[f.binding.sortSpinner.selectedItemPosition]
            order = sort.order
            order_by = sort.orderBy
            f.viewModel.showFilters.value = false
            f.updateContentType()
            refreshResults(f)
        }
        else -> f.binding.resultsList.smoothScrollToPosition(0)
    }
}

/** Shows the results in the grid while the view lives, asking for the next page near the end of the list. */
suspend fun loadSimilarMovies(f: FilterResultsBaseFragment) {
    val list = f.binding.resultsList
    list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            f.binding.actionButton.isVisible = rv.canScrollVertically(-1)
            if ((rv.layoutManager as GridLayoutManager).findLastVisibleItemPosition() >= rv.adapter!!.itemCount - 3) f.viewModel.load(true)
        }
    })
    f.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        f.viewModel.items.collect { (list.adapter as SimilarAdapter).submit(it) }
    }
}

/** Fills the genre spinner once the home data brings the genres, when it had none. */
@Suppress("UNCHECKED_CAST")
suspend fun loadGenres(f: FilterResultsBaseFragment) {
    if (f.genreRawList != null) return
    val genres = f.baseViewModel.homeData.asFlow().first().slides.genres
    f.genreRawList = genres
    (f.binding.genreSpinner.adapter as ArrayAdapter<String>).addAll(genres.map { it.title })
}

/** Selects in the spinners the sort order and genre the results are filtered by. */
fun loadSortedResults(f: FilterResultsBaseFragment, sortItems: MutableList<SortItem>, genres: List<Genre>?) {
    val filters = f.baseViewModel.filters.value ?: return
    f.binding.sortSpinner.setSelection(sortItems.indexOfFirst { it.order == filters.order && it.orderBy == filters.order_by }.coerceAtLeast(0))
    f.binding.genreSpinner.setSelection((genres?.indexOf(filters.genre) ?: -1) + 1)
}

fun refreshResults(f: FilterResultsBaseFragment) = f.viewModel.load()
