/*
 * Loads the details of BaseViewModel.currentMovie and, on demand, the links for it or one of its
 * episodes. load runs a block in viewModelScope behind a loading flag, turns any exception into
 * errorMsg, and clears the flag afterwards. Details load once per view model, and the same call
 * fetches the links to learn the latest view, so the season holding that episode is chosen at the
 * start.
 */
package moviedetail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.MovieApi
import com.norvevo.nextmovie.api.SocialApi
import com.norvevo.nextmovie.models.movie.LinksObj
import com.norvevo.nextmovie.models.movie.MovieDetails
import com.norvevo.nextmovie.models.movie.ViewBody
import com.norvevo.nextmovie.models.movie.season.Episode
import com.norvevo.nextmovie.models.movie.season.Season
import kotlinx.coroutines.launch

/** The details of BaseViewModel.currentMovie, its seasons, the chosen episode and its links. */
class MovieViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val details = MutableLiveData<MovieDetails>()
    val linksObj = MutableLiveData<LinksObj?>()
    val loadingDetails = MutableLiveData(false)
    val loadingLinks = MutableLiveData(false)
    /** Links arrived: true to download, false to play; null once shown. */
    val showLinks = MutableLiveData<Boolean?>()
    val seasons = MutableLiveData<List<Season>>()
    val currentSeason = MutableLiveData<Season?>()
    val selectEpisodeMsg = MutableLiveData<String?>()
    var episode: Episode? = null
    /**
     * A new client is created on each access.
     */
    private val api get() = Api.create<MovieApi>()
    private val movie get() = baseViewModel.currentMovie.value
    val typeAsText get() = movie?.type

    /**
     * The flag is cleared after success and failure alike, since the catch does not rethrow.
     */
    private fun load(loading: MutableLiveData<Boolean>, block: suspend () -> Unit) {
        loading.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                baseViewModel.errorMsg = "خطا در ارتباط"
            }
            loading.value = false
        }
    }

    fun loadDetails() {
        val id = movie?.id ?: return
        // Runs only while details are missing; later calls do nothing.
        if (details.value == null) load(loadingDetails) {
            val d = api.details(id).data
            val latest = api.links(id, null).data.also { linksObj.value = it }.latest_view
            // currentSeason is set before seasons, so SeasonsObserver can select it when the list
            // arrives.
            details.value = d
            val list = d.seasons.orEmpty()
            // If the latest view's episode_id is in the second season, that season is chosen. With
            // no match or no latest view, the first season is chosen, or null when there are none.
            currentSeason.value = list.firstOrNull { s -> s.episodes.any { it.id == latest?.episode_id } } ?: list.firstOrNull()
            seasons.value = list
        }
    }

    fun getLinks(download: Boolean = false) {
        val m = movie ?: return
        // Falls back to the last played episode; an id of 0 or less counts as no episode.
        val episodeId = episode?.id ?: baseViewModel.lastPlay.value?.latest_view?.episode_id?.takeIf { it > 0 }
        if (m.type != "movie" && episodeId == null) selectEpisodeMsg.value = "یک قسمت را انتخاب کنید"
        else load(loadingLinks) {
            linksObj.value = api.links(m.id, episodeId).data
            // Set after linksObj, because MovieCallback reads linksObj.value!! when showLinks
            // arrives.
            showLinks.value = download
        }
    }

    fun viewLink(download: Boolean = false) {
        val id = baseViewModel.currentLink.value?.id ?: return
        // Any failure is dropped by runCatching.
        viewModelScope.launch { runCatching { api.view(id, ViewBody(download)) } }
    }

    /**
     * A new MutableLiveData means no visible loading flag; done runs only when the rating
     * succeeds.
     */
    fun rate(score: Int, done: () -> Unit) = load(MutableLiveData()) {
        baseViewModel.msg = "ثبت شد؛ میانگین: ${api.rate(movie!!.id, mapOf("rate" to score)).data}"
        done()
    }

    fun like() = load(MutableLiveData()) {
        Api.create<SocialApi>().like(movie!!.id)
        baseViewModel.msg = "به علاقه‌مندی‌ها افزوده شد"
    }
}
