package home

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import base.BaseViewModel
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.models.home.Country
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.home.Star
import com.norvevo.nextmovie.models.movie.filter.Filters

/** The activity's BaseViewModel, reached from a view inside one of its fragments. */
val View.baseViewModel: BaseViewModel
    get() = ViewModelProvider(findFragment<Fragment>().requireActivity())[BaseViewModel::class.java]

/** Opens what a list item names: a movie's details, a genre's or a country's results, a star's search. */
fun open(view: View, item: Any?) {
    val base = view.baseViewModel
    val nav = view.findNavController()
    when (item) {
        is Movie -> {
            base.currentMovie.value = item
            nav.navigate(R.id.movieFragment)
        }
        is Genre, is Country -> {
            val genre = item as? Genre
            val country = item as? Country
            base.filters.value = Filters(genre, country, null, null, genre?.title ?: country?.title, null)
            nav.navigate(R.id.filterResultsFragment)
        }
        is Star -> {
            base.searchStarsQuery = item.name
            nav.navigate(R.id.starsFragment)
        }
    }
}

/** Opens the list behind a home row's title: the genre or country grid, or the stars. */
fun openRow(view: View, type: String) {
    val base = view.baseViewModel
    when (type) {
        "genres", "countries" -> {
            base.filterItemsType.value = type
            view.findNavController().navigate(R.id.filterItemListFragment)
        }
        "stars" -> view.findNavController().navigate(R.id.starsFragment)
    }
}
