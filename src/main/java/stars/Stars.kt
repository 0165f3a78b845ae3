package stars

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.BrowseApi
import com.norvevo.nextmovie.models.home.Star
import com.norvevo.nextmovie.ui.filter.star.StarsFragment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

typealias StarsAdapter = filteritems.SimilarAdapter

/** The stars whose names hold the last searched name, or the popular stars for a blank one. */
class StarsViewModel : ViewModel() {
    lateinit var base: BaseViewModel
    val stars = MutableStateFlow<List<Star>?>(null)

    fun setBaseViewModel(b: BaseViewModel) {
        base = b
    }

    fun search(name: String) {
        base.lastStarsSearchQuery = name
        viewModelScope.launch {
            try {
                stars.value = Api.create<BrowseApi>().stars(name.ifBlank { null }).data
            } catch (e: Exception) {
                base.lastStarsSearchQuery = null
                base.errorMsg = "خطا در دریافت اطلاعات"
            }
        }
    }
}

/** Loads the stars for the kept query (the popular stars when it is blank), unless some are loaded. */
fun collectStars(viewModel: StarsViewModel) {
    if (viewModel.stars.value == null) viewModel.search(viewModel.base.searchStarsQuery)
}

/** Shows the loaded stars in the grid while the view lives. */
suspend fun collectSearchStars(f: StarsFragment) = f.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
    f.viewModel.stars.filterNotNull().collect {
        f.dataSet = it
        f.adaptor.submit(it)
    }
}

/** Searches stars by a submitted name, unless it is the one last searched; a cleared field brings the popular ones. */
class StarsSearchQueryListener(private val searchView: SearchView, private val fragment: StarsFragment) :
    SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.starsSearchQuery = query.trim()
        fragment.baseViewModel.searchStarsQuery = fragment.starsSearchQuery
        if (fragment.starsSearchQuery != fragment.baseViewModel.lastStarsSearchQuery) fragment.viewModel.search(fragment.starsSearchQuery)
        searchView.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String) = newText.isBlank() && onQueryTextSubmit(newText)
}
