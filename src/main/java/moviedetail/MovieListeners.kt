/*
 * Wires the movie screen and its dialogs to MovieViewModel through small classes, each choosing
 * its action by an index. MovieCallback handles the view model's LiveData: details fill the
 * header, a season fills the episode list, flags toggle the loading view and the play button, and
 * the one-shot values showLinks and selectEpisodeMsg are reset to null once handled.
 * SeasonsObserver keeps the spinner and currentSeason in step. An episode tap stores the episode
 * and fetches its links, which come back through showLinks.
 */
package moviedetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.nextappstm.nextmovie.R
import com.norvevo.nextmovie.models.movie.MovieDetails
import com.norvevo.nextmovie.models.movie.season.Season
import com.norvevo.nextmovie.ui.movie.MovieFragment
import com.norvevo.nextmovie.ui.movie.RatingBottomSheetDialog
import com.norvevo.nextmovie.ui.movie.SelectDownloaderDialog
import com.norvevo.nextmovie.ui.user.LoginFragment
import utils.PlayerLauncher

/**
 * Lets a plain function be registered as a LiveData observer.
 */
class CallbackObserver(private val callback: (Any?) -> Unit) : Observer<Any?> by Observer(callback)

class MovieCallback(private val f: MovieFragment, private val i: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val b = f.binding
        val vm = f.viewModel
        when (i) {
            0 -> (value as MovieDetails).let { d ->
                b.info.text = "${d.year} | IMDb ${d.imdb_rating} | ${d.genres?.joinToString { it.title }}"
                b.description.text = d.description
                b.comments.setOnClickListener { f.findNavController().navigate(R.id.action_movieFragment_to_commentsFragment) }
                b.similar.setOnClickListener { f.findNavController().navigate(R.id.similarFragment) }
                b.like.setOnClickListener { if (LoginFragment.checkIsLogin(f)) vm.like() }
            }
            // A null season leaves the current episode list as it is.
            1 -> (value as Season?)?.let {
                f.episodes = it.episodes
                b.episodesList.adapter = EpisodesAdapter(f)
                // Waits for the next layout, so the list has its items in place before it scrolls
                // to the last viewed episode.
                b.episodesList.doOnNextLayout { f.scrollToLastViewedEpisode() }
            }
            2 -> b.loadingDetails.isVisible = value == true
            3 -> b.btnPlay.isEnabled = value != true
            4 -> if (value != null) {
                // Reset before the links are shown, so the value is handled once; the null this
                // delivers is skipped by the check above.
                vm.showLinks.value = null
                MovieFragment.showLinks(f, vm.linksObj.value!!.links, value == true)
            }
            // The season picker is hidden when the list of seasons is empty.
            5 -> b.seasons.isVisible = (value as List<*>).isNotEmpty()
            6 -> if (value != null) {
                vm.selectEpisodeMsg.value = null
                vm.baseViewModel.msg = value as String
            }
        }
    }
}

class SeasonsObserver(private val spinner: Spinner, private val f: MovieFragment) : (Any?) -> Unit, AdapterView.OnItemSelectedListener {
    private var seasons = emptyList<Season>()
    override fun invoke(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        seasons = value as List<Season>
        spinner.adapter = ArrayAdapter(spinner.context, R.layout.item_episode, seasons.map { it.title })
        // When the current season is not in the list, indexOf gives -1 and the first season is
        // selected.
        spinner.setSelection(seasons.indexOf(f.viewModel.currentSeason.value).coerceAtLeast(0))
        spinner.onItemSelectedListener = this
    }
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // Compared before writing, so the spinner's own callback for the current selection does
        // not set the same season again.
        if (f.viewModel.currentSeason.value != seasons[pos]) f.viewModel.currentSeason.value = seasons[pos]
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}

class EpisodesAdapter(private val f: MovieFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)) {}
    override fun getItemCount() = f.episodes.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val episode = f.episodes[position]
        (holder.itemView as TextView).text = episode.title
        holder.itemView.setOnClickListener {
            // The episode must be set before getLinks, which reads it to choose the links.
            f.viewModel.episode = episode
            f.viewModel.getLinks()
        }
    }
}

class MovieClickListener(private val f: MovieFragment, private val i: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val vm = f.viewModel
        when (i) {
            0 -> f.findNavController().navigateUp()
            // Without a trailer, the user gets a message instead.
            1 -> vm.details.value?.trailer?.let { vm.baseViewModel.setUrl(it) } ?: run { vm.baseViewModel.msg = "تریلر ندارد" }
            3 -> vm.getLinks()
            4 -> RatingBottomSheetDialog().show(f.childFragmentManager, RatingBottomSheetDialog.TAG)
            5 -> vm.getLinks(true)
        }
    }
}

class RatingClickListener(private val d: RatingBottomSheetDialog, private val i: Int) : View.OnClickListener {
    /**
     * Only index 0 submits; the rating is cut to an Int, e.g. 3.5 becomes 3, and the dialog closes
     * only after a successful rating.
     */
    override fun onClick(v: View) = if (i == 0) d.viewModel.rate(d.binding.ratingBar.rating.toInt(), d::dismiss) else d.dismiss()
}

/** 0: ADM, 1: 1DM, 2: ADM Pro. */
class DownloadClickListener(private val d: SelectDownloaderDialog, private val url: String, private val i: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val base = d.viewModel.baseViewModel
        // Index 0 hands off to the dialog's own download path. The last flag is true unless
        // homeData's downloads is "yes".
        if (i == 0) return d.downloadWithAdm(base.currentMovie.value?.title ?: "", url, base.homeData.value?.downloads != "yes")
        val app = if (i == 1) "idm.internet.download.manager" else "com.dv.adm.pay"
        // The view is reported as a download only when downloading is allowed and the chosen app
        // is found.
        if (d.canDownload() && PlayerLauncher.createIntentAndCheckInstall(d.requireContext(), app, base) != null) {
            d.viewModel.viewLink(true)
            PlayerLauncher.runIntent(d.requireContext(), app, url)
        }
    }
}
