/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, not served by any registry here): the request
 * and callback types the app uses, with only the members it calls. The interstitial itself is interstitial.InterstitialAd.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

class LoadAdError(val message: String)

abstract class AdLoadCallback<T> {
    abstract fun onAdLoaded(ad: T)
    abstract fun onAdFailedToLoad(error: LoadAdError)
}

abstract class FullScreenContentCallback {
    abstract fun onAdDismissedFullScreenContent()
}
