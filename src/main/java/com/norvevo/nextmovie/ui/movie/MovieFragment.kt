/*
 * Shows one title's detail screen. It fills the title and posters from the activity-shared
 * BaseViewModel's current movie, wires the buttons and LiveData observers to MovieClickListener
 * and MovieCallback instances that take an integer code, and then starts loading details.
 * MovieViewModel is scoped to this fragment, while BaseViewModel and PaymentViewModel are shared
 * across the activity, and the shared BaseViewModel is handed to both view models before anything
 * is observed. A "comments" action sends the user on to the comments screen; otherwise, when a
 * last play exists, links are requested at once.
 */
package com.norvevo.nextmovie.ui.movie

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.norvevo.nextmovie.models.movie.Link
import com.norvevo.nextmovie.models.movie.season.Episode
import com.nextappstm.nextmovie.R
import moviedetail.CallbackObserver
import moviedetail.MovieCallback
import moviedetail.MovieClickListener
import moviedetail.MovieViewModel
import moviedetail.SeasonsObserver
import base.BaseViewModel
import payment.PaymentViewModel
import utils.PosterLoader
import databinding.FragmentMovieBinding

class MovieFragment : Fragment() {

    /**
     * Set in onCreateView; the binding getter throws a NullPointerException if read before that.
     */
    private var _binding: FragmentMovieBinding? = null
    val binding: FragmentMovieBinding get() = _binding!!
    lateinit var viewModel: MovieViewModel
    lateinit var continuePlayViewModel: PaymentViewModel
    lateinit var baseViewModel: BaseViewModel
    /**
     * Its order must match the children of episodesList, because scrollToLastViewedEpisode uses
     * one index for both.
     */
    var episodes: List<Episode> = emptyList()
    val TAG = "Application"
    /**
     * Becomes true once the episode is found in episodes, even if its row view was absent, so
     * later calls return at once.
     */
    var scrolledToLastViewed = false

    // Scrolls once to the episode that was watched last.
    fun scrollToLastViewedEpisode() {
        if (scrolledToLastViewed) return
        // Nothing happens until the links and their latest_view are loaded.
        val latestView = viewModel.linksObj.value?.latest_view ?: return
        if (latestView.episode_id <= 0) return
        // A missing episode gives -1, getOrNull returns null, and the flag stays false so a later
        // call can try again.
        val index = episodes.indexOfFirst { it.id == latestView.episode_id }
        episodes.getOrNull(index)?.let {
            if (index >= 0) {
                val scrollView = binding.nestedScrollView
                val child = binding.episodesList.getChildAt(index)
                if (child != null) {
                    // The episode's place in the scroll content: for example, the list at 600 and
                    // the episode at 800 in it give a target of 1400.
                    val y = binding.episodesList.top + child.top
                    scrollView.fling(0)
                    // Animates over 1000 ms to the row's offset inside the scroll content.
                    scrollView.smoothScrollTo(0, y, 1000)
                }
            }
            scrolledToLastViewed = true
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        _binding = FragmentMovieBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity scope means these instances outlive this fragment and are shared with the
        // dialogs it opens.
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        viewModel = ViewModelProvider(this).get(MovieViewModel::class.java)
        continuePlayViewModel = ViewModelProvider(requireActivity()).get(PaymentViewModel::class.java)
        viewModel.baseViewModel = baseViewModel
        continuePlayViewModel.baseViewModel = baseViewModel
        // May be null; the title and both posters then receive null.
        val currentMovie = baseViewModel.currentMovie.value
        binding.title.text = currentMovie?.title
        PosterLoader.load(binding.ivPoster, currentMovie?.poster)
        PosterLoader.loadMoviePoster(binding.ivBackground, currentMovie?.poster)
        binding.btnPlay.setOnClickListener(MovieClickListener(this, 3))
        viewModel.loadingLinks.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 3)))
        viewModel.showLinks.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 4)))
        viewModel.seasons.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 5)))
        viewModel.selectEpisodeMsg.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 6)))
        
        val action = baseViewModel.action
        // The empty branch skips fetching links when the screen is only passing through to the
        // comments screen.
        if (!action.isNullOrBlank() && action == "comments") {
        } else {
            val lastPlay = baseViewModel.lastPlay.value
            // For example, with a current movie but no lastPlay, links are not fetched here.
            if (baseViewModel.currentMovie.value != null && lastPlay != null) {
                Log.i(TAG, "handleContinuePlay2: ")
                viewModel.getLinks()
            }
        }
        
        binding.btnTrailer.setOnClickListener(MovieClickListener(this, 1))
        viewModel.details.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 0)))
        viewModel.loadingDetails.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 2)))
        binding.btnRate.setOnClickListener(MovieClickListener(this, 4))
        binding.btnDownload.setOnClickListener(MovieClickListener(this, 5))
        binding.btnBack.setOnClickListener(MovieClickListener(this, 0))
        // Called after the details and loadingDetails observers are attached.
        viewModel.loadDetails()
        // Any type other than "movie", including null when no movie is set, gives seasons a second
        // observer.
        if (viewModel.baseViewModel.currentMovie.value?.type != "movie") {
            viewModel.seasons.observe(viewLifecycleOwner, CallbackObserver(SeasonsObserver(binding.seasons, this)))
            viewModel.currentSeason.observe(viewLifecycleOwner, CallbackObserver(MovieCallback(this, 1)))
        }
        if (!baseViewModel.action.isNullOrBlank() && baseViewModel.action == "comments") {
            findNavController().navigate(R.id.action_movieFragment_to_commentsFragment)
            // Clearing the action stops onViewCreated from navigating again when this view is
            // recreated.
            baseViewModel.action = ""
        }
    }

    companion object {
        /**
         * Publishes the links and the download flag on the activity-scoped BaseViewModel, then
         * shows MovieBottomSheetDialog in this fragment's child fragment manager. Setting value on
         * LiveData requires the main thread.
         */
        fun showLinks(movieFragment: MovieFragment, links: List<Link>, forDownload: Boolean = false) {
            val baseViewModel = ViewModelProvider(movieFragment.requireActivity()).get(BaseViewModel::class.java)
            baseViewModel.currentLinks.value = links
            baseViewModel.currentLinksShowForDownload.value = forDownload
            val modalBottomSheet = MovieBottomSheetDialog()
            modalBottomSheet.show(movieFragment.childFragmentManager, "ModalBottomSheet1")
        }
    }
}
