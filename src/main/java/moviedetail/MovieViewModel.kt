package moviedetail

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.MovieApi
import com.norvevo.nextmovie.models.movie.LinksObj
import com.norvevo.nextmovie.models.movie.MovieDetails
import com.norvevo.nextmovie.models.movie.ViewBody
import com.norvevo.nextmovie.models.movie.season.Episode
import com.norvevo.nextmovie.models.movie.season.Season
import constants.AppConstants
import kotlinx.coroutines.launch

/** The details of BaseViewModel.currentMovie: details, seasons, the chosen episode and its links. */
class MovieViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val details = MutableLiveData<MovieDetails>()
    val linksObj = MutableLiveData<LinksObj?>()
    val loadingDetails = MutableLiveData(false)
    val loadingLinks = MutableLiveData(false)
    /** An event: links arrived, true to download them, false to play; null once shown. */
    val showLinks = MutableLiveData<Boolean?>()
    val seasons = MutableLiveData<List<Season>>()
    val currentSeason = MutableLiveData<Season?>()
    /** An event: play or download was asked for a series with no episode chosen; null once shown. */
    val selectEpisodeMsg = MutableLiveData<String?>()
    var episode: Episode? = null
    private val api get() = Api.create<MovieApi>()
    private val movie get() = baseViewModel.currentMovie.value
    val typeAsText: String? get() = movie?.type

    fun loadDetails() {
        val id = movie?.id ?: return
        if (details.value?.id == id) return
        loadingDetails.value = true
        viewModelScope.launch {
            try {
                val d = api.details(id).data
                val latest = api.links(id, null).data.also { linksObj.value = it }.latest_view
                details.value = d
                val list = d.seasons.orEmpty()
                currentSeason.value = list.firstOrNull { s -> s.episodes.any { it.id == latest?.episode_id } } ?: list.firstOrNull()
                seasons.value = list
            } catch (e: Exception) {
                baseViewModel.errorMsg = "خطا در دریافت اطلاعات"
            }
            loadingDetails.value = false
        }
    }

    fun getLinks(download: Boolean = false) {
        val m = movie ?: return
        val episodeId = episode?.id ?: baseViewModel.lastPlay.value?.latest_view?.episode_id?.takeIf { it > 0 }
        if (m.type != "movie" && episodeId == null) {
            selectEpisodeMsg.value = "ابتدا یک قسمت را انتخاب کنید"
            return
        }
        loadingLinks.value = true
        viewModelScope.launch {
            try {
                linksObj.value = api.links(m.id, episodeId).data
                showLinks.value = download
            } catch (e: Exception) {
                baseViewModel.errorMsg = "خطا در دریافت لینک‌ها"
            }
            loadingLinks.value = false
        }
    }

    fun viewLink(download: Boolean = false) {
        val link = baseViewModel.currentLink.value ?: return
        viewModelScope.launch {
            try {
                api.view(link.id, ViewBody(download))
            } catch (e: Exception) {
                Log.i(AppConstants.TAG, "viewLink: ${e.message}")
            }
        }
    }

    fun rate(score: Int, done: () -> Unit) {
        val id = movie?.id ?: return
        viewModelScope.launch {
            try {
                baseViewModel.msg = "امتیاز شما ثبت شد؛ میانگین: ${api.rate(id, mapOf("rate" to score)).data}"
                done()
            } catch (e: Exception) {
                baseViewModel.errorMsg = "خطا در ثبت امتیاز"
            }
        }
    }
}
