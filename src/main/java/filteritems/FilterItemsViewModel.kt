/*
 * Builds a request from the shared BaseViewModel's search query, filters or current movie, and
 * loads its results into items one page of PAGE at a time. load() compares the new request with
 * the one last loaded, so a repeated call keeps the list and a different request clears it and
 * starts over. A response for a request that has since been replaced is dropped, and a failure
 * clears request so the same query can be tried again.
 */
package filteritems

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.BrowseApi
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.movie.search.SearchBody
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The results of a results screen, loaded page by page into items: the search query, the filters or the plain
 * list for contentType, or the items similar to the current movie when similar is set.
 */
class FilterItemsViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    var contentType = "movie"
    var search = false
    var similar = false
    val noResult = MutableLiveData(false)
    val showFilters = MutableLiveData(false)
    val items = MutableStateFlow<List<Movie>>(emptyList())
    /**
     * Either an Int id, which load sends to similar, or a SearchBody for search. Null means
     * nothing is loaded yet or the last load failed.
     */
    private var request: Any? = null
    private var page = 0
    private var more = false
    private var job: Job? = null

    private fun request(): Any? {
        val f = baseViewModel.filters.value
        val query = baseViewModel.searchQuery.trim()
        return when {
            similar -> baseViewModel.currentMovie.value?.id
            contentType == "search" -> if (query.isEmpty()) null else SearchBody(null, null, null, null, query, null)
            contentType == "movie" || contentType == "series" -> SearchBody(null, null, null, null, null, contentType)
            else -> SearchBody(f?.country?.id.takeIf { contentType == "filters_item" }, f?.genre?.id, f?.order, f?.order_by, null, f?.type)
        }
    }

    /** Loads the first page unless these results are already loaded; with next, the following page if any. */
    fun load(next: Boolean = false) {
        // A next-page call is ignored when the last page came back short or a load is still
        // running, so scrolling near the end cannot start duplicate requests.
        if (next && (!more || job?.isActive == true)) return
        if (!next) {
            val r = request()
            // An equal request means these results are already shown, so the list and page are
            // kept.
            if (r == request) return
            request = r
            page = 0
            more = false
            items.value = emptyList()
            noResult.value = false
            // A blank search query leaves the list empty without calling the server, and noResult
            // stays false.
            if (r == null) return
        }
        val r = request
        job = viewModelScope.launch {
            try {
                val api = Api.create<BrowseApi>()
                val list = (if (r is Int) api.similar(r, page + 1, PAGE) else api.search(r as SearchBody, page + 1, PAGE)).data
                // The request changed while this call was running, so its page belongs to old
                // results and is dropped.
                if (r != request) return@launch
                page++
                more = list.size == PAGE
                items.value += list
                noResult.value = items.value.isEmpty()
                (r as? SearchBody)?.title?.let { baseViewModel.lastSearchQuery = it }
            } catch (e: Exception) {
                if (r != request) return@launch
                // Clearing request makes the next load(false) differ from it and retry the same
                // query.
                request = null
                baseViewModel.errorMsg = "خطا در دریافت اطلاعات"
            }
        }
    }

    companion object {
        const val PAGE = 12
    }
}
