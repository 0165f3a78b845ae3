/*
 * Shows web pages inside the app's navigation. A static loadUrl navigates to this screen and
 * stores the address in a WebViewModel scoped to the activity. Once the fragment's view exists, it
 * observes that model's url and loads each value into its WebView.
 */
package com.norvevo.nextmovie.ui.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.norvevo.nextmovie.MainActivity
import com.nextappstm.nextmovie.R
import webview.FragmentWebViewClient
import webview.WebViewModel
import databinding.FragmentWebViewBinding

class WebViewFragment : Fragment() {

    /**
     * Set in onCreateView; the non-null assertions later assume that onCreateView has already run.
     */
    private var binding: FragmentWebViewBinding? = null
    lateinit var viewModel: WebViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentWebViewBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() yields the same model that loadUrl writes to, so the
        // address set there reaches this fragment.
        viewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)
        binding!!.webView.run {
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Each page is fetched from the network instead of from cached copies.
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            webViewClient = FragmentWebViewClient(this@WebViewFragment)
            // Observing with viewLifecycleOwner stops updates once this view is destroyed.
            viewModel.url.observe(viewLifecycleOwner, ::loadUrl)
        }
    }

    companion object {
        fun loadUrl(activity: MainActivity, navController: NavController, url: String) {
            navController.navigate(R.id.webViewFragment)
            // The url is set after navigating, on the activity-scoped model, which the fragment
            // reads once its view is created.
            ViewModelProvider(activity).get(WebViewModel::class.java).url.value = url
        }
        fun loadUrl(view: View, url: String) {
            // The cast fails if the hosting activity is not a MainActivity.
            loadUrl(view.findFragment<Fragment>().requireActivity() as MainActivity, view.findNavController(), url)
        }
    }

}
