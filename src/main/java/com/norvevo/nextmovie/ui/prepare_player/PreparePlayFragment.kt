/*
 * Decides, before playback, whether an interstitial ad comes first. It moves the pending play data
 * from BaseViewModel to PaymentViewModel, then goes straight to the player for VIP accounts or
 * when the home data does not turn ads on. Otherwise it logs a "request" event and starts an
 * interstitial load. The load callback and a lifecycle-scoped coroutine share one AdLoadState, and
 * both get this fragment so they can call navigateToPlayer and logAd.
 */
package com.norvevo.nextmovie.ui.prepare_player

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdRequest
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import com.google.android.gms.ads.interstitial.InterstitialAd
import payment.PaymentViewModel
import prepareplay.AdLoadCallback
import prepareplay.AdLoadState
import prepareplay.LoadAdCoroutine
import prepareplay.LogAdCoroutine
import account.AccountViewModel
import constants.AppConstants
import databinding.PreparePlayBinding
import service.BackgroundService
import java.util.UUID
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PreparePlayFragment : Fragment() {
  private lateinit var binding: PreparePlayBinding
  lateinit var interstitialAd: InterstitialAd
  /**
   * Kept on the fragment instance, so a recreated view in the same instance reuses the id instead
   * of generating a new one.
   */
  var sessionId: String? = null
  /**
   * Matched in onActivityResult; results carrying any other code are ignored.
   */
  private val requestCode = 100

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    binding = PreparePlayBinding.inflate(inflater, container, false)

    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val baseViewModel = ViewModelProvider(this.requireActivity()).get(BaseViewModel::class)
    // Must run before the clear on the next line, or PaymentViewModel would receive null instead
    // of the pending play data.
    ViewModelProvider(this.requireActivity()).get(PaymentViewModel::class).lastPayDataTmp.value = baseViewModel.lastPlay.value
    baseViewModel.lastPlay.value = null

    // skip if vip
    if (ViewModelProvider(this.requireActivity()).get(AccountViewModel::class).isVip) {
      Log.i(AppConstants.TAG, "onViewCreated: skipp, has vip")
      navigateToPlayer()
      return
    }

    // skip if adsOff
    if (baseViewModel.homeData.value?.ads != "yes") {
      Log.i(AppConstants.TAG, "onViewCreated: ig")
      navigateToPlayer()
      return
    }

    val slides = baseViewModel.homeData.value?.slides
    // Slides are hidden when the home data or its slides are missing, or when slides.pass is true.
    if (baseViewModel.homeData.value == null || slides == null || slides.pass) {
      binding.slidesView.visibility = View.GONE
    }

    if (sessionId.isNullOrBlank()) {
      // Takes the first 8 characters of a random UUID, which are all hex digits because the first
      // hyphen sits at index 8.
      sessionId = UUID.randomUUID().toString().substring(0, 8)
    }

    val context = requireContext()
    val adRequest = AdRequest.Builder().build()

    logAd("request")

    // shared between the load callback and the waiting coroutine
    val loadState = AdLoadState()
    InterstitialAd.load(
      context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
      AdLoadCallback(loadState, this)
    )

    // Runs in lifecycleScope, so the wait on loadState is cancelled when the fragment is
    // destroyed.
    lifecycleScope.launch(block = LoadAdCoroutine(loadState, this))
  }

  /**
   * Popping up to prepareFragment inclusively removes this screen from the back stack, so Back
   * from the player does not land here again.
   */
  fun navigateToPlayer() {
    Log.i(AppConstants.TAG, "goToPlay: ")
    val navOptions = NavOptions.Builder()
      .setPopUpTo(R.id.prepareFragment, true) // Pass R.id.destination_id to pop up to
      .build()

    findNavController().navigate(R.id.playerFragment, null, navOptions)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // BackgroundService starts only for request code 100 with RESULT_OK.
    if (requestCode == this.requestCode) {
      if (resultCode == RESULT_OK) {
        val intent = Intent(requireContext(), BackgroundService::class.java)

        requireActivity().startService(intent)
      }
    }
  }

  @OptIn(DelicateCoroutinesApi::class)
  fun logAd(event: String, extra: String? = null) {
    // GlobalScope is not tied to the fragment lifecycle, so a log call started on IO keeps running
    // after the fragment goes away.
    GlobalScope.launch(Dispatchers.IO, block = LogAdCoroutine(event, this, extra))
  }
}
