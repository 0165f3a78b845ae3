package webview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The URL the web view shows. */
class WebViewModel : ViewModel() {
    val url = MutableLiveData<String>()
}
