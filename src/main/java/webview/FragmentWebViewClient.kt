package webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norvevo.nextmovie.ui.webview.WebViewFragment

/** Keeps web pages inside the fragment's web view and shows each page's title as the screen's title. */
class FragmentWebViewClient(val fragment: WebViewFragment) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = false

    override fun onPageFinished(view: WebView, url: String?) {
        fragment.activity?.title = view.title
    }
}
