package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norvevo.nextmovie.models.chat.PendingChat
import com.norvevo.nextmovie.models.home.Banner
import com.norvevo.nextmovie.models.home.HomeData
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.movie.LastPlay
import com.norvevo.nextmovie.models.movie.Link
import com.norvevo.nextmovie.models.movie.filter.Filters
import constants.AppConstants

/**
 * The activity-scoped state that all screens share, and the events (messages, URLs) that MainActivity acts on.
 */
class BaseViewModel : ViewModel() {
    val homeData = MutableLiveData<HomeData>()
    val banners = MutableLiveData<List<Banner>?>()
    val pendingChat = MutableLiveData<PendingChat>()
    val showLoginMenus = MutableLiveData<Boolean?>()

    /** "genres" or "countries": which grid the filter item list shows. */
    val filterItemsType = MutableLiveData<String>()
    val filters = MutableLiveData(Filters(null, null, null, null, null, null))
    val refreshFilterResults = MutableLiveData<Boolean>()
    var searchQuery = ""
    var lastSearchQuery: String? = null
    val refreshStars = MutableLiveData<Boolean?>()
    var searchStarsQuery = ""
    var lastStarsSearchQuery: String? = null

    val currentMovie = MutableLiveData<Movie?>()
    val lastPlay = MutableLiveData<LastPlay?>()
    var action: String? = null
    val currentLinks = MutableLiveData<List<Link>>()
    val currentLinksShowForDownload = MutableLiveData<Boolean>()
    val currentLink = MutableLiveData<Link?>()

    /** A message for the user; MainActivity shows it once and clears it. */
    val message = MutableLiveData<String?>()
    var msg: String
        get() = message.value ?: ""
        set(value) { message.value = value }
    var errorMsg: String
        get() = message.value ?: ""
        set(value) { message.value = value }

    /** A URL to open in the app's web view; MainActivity opens it once and clears it. */
    val url = MutableLiveData<String?>()

    fun setRefreshFilterResults() {
        refreshFilterResults.value = true
    }

    fun setRefreshStars() {
        refreshStars.value = true
    }

    fun goToChannel() = setUrl(AppConstants.CHANNEL_LINK)

    /** imgb64val is a banner's own image, which the page itself shows; only the link is opened. */
    fun setUrl(url: String, imgb64val: String? = null) {
        this.url.value = url
    }
}
