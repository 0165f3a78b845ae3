package prepareplay

import android.util.Log
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.PlaybackApi
import com.norvevo.nextmovie.models.movie.AdsLogBody
import com.norvevo.nextmovie.ui.prepare_player.PreparePlayFragment
import constants.AppConstants
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** The ad's load result, shared by AdLoadCallback (completes it) and LoadAdCoroutine (waits for it). */
class AdLoadState {
    val loaded = CompletableDeferred<Boolean>()
}

class AdLoadCallback(private val state: AdLoadState, private val f: PreparePlayFragment) :
    com.google.android.gms.ads.AdLoadCallback<InterstitialAd>() {
    override fun onAdLoaded(ad: InterstitialAd) {
        f.interstitialAd = ad
        f.logAd("loaded")
        state.loaded.complete(true)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        f.logAd("failed", error.message)
        state.loaded.complete(false)
    }
}

/**
 * Waits up to 8 s for the ad; a loaded ad is shown and the player opens when it is closed, otherwise at once.
 */
class LoadAdCoroutine(private val state: AdLoadState, private val f: PreparePlayFragment) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loaded = withTimeoutOrNull(8000) { state.loaded.await() }
        if (loaded == true) {
            f.logAd("show")
            suspendCancellableCoroutine { c ->
                f.interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() = c.resume(Unit)
                }
                f.interstitialAd.show(f.requireActivity())
            }
            f.logAd("dismissed")
        } else if (loaded == null) f.logAd("timeout")
        f.navigateToPlayer()
    }
}

/** Sends one ad event with the fragment's session id to the backend's ad log. */
class LogAdCoroutine(private val event: String, private val f: PreparePlayFragment, private val extra: String?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.create<PlaybackApi>().logAd(AdsLogBody(event, f.sessionId ?: "", extra))
        } catch (e: Exception) {
            Log.i(AppConstants.TAG, "logAd: ${e.message}")
        }
    }
}
