/*
 * Stand-in for the ads SDK's interstitial ad (com.google.android.gms.ads is not served here). It shows no ad: a load
 * answers on the main thread a second later as [fill] says, and show() closes the ad right after showing it.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /** Test switch: true loads an ad, false fails to, null never answers (a slow network). */
        var fill: Boolean? = true

        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AdLoadCallback<InterstitialAd>) {
            val fill = fill ?: return
            Handler(Looper.getMainLooper()).postDelayed({
                if (fill) callback.onAdLoaded(InterstitialAd()) else callback.onAdFailedToLoad(LoadAdError("No fill"))
            }, 1000)
        }
    }
}
