/*
 * Stand-in for the ads SDK's interstitial ad (InterstitialAd of com.google.android.gms.ads, not served here), under
 * the name the app's code imports. It shows no ad: a load answers on the main thread a second later as [fill] says,
 * and show() closes the ad right after showing it.
 */
package ef

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class a_2 private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /** Test switch: true loads an ad, false fails to, null never answers (a slow network). */
        var fill: Boolean? = true

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AdLoadCallback<a_2>) {
            val fill = fill ?: return
            Handler(Looper.getMainLooper()).postDelayed({
                if (fill) callback.onAdLoaded(a_2()) else callback.onAdFailedToLoad(LoadAdError("No fill"))
            }, 1000)
        }
    }
}
