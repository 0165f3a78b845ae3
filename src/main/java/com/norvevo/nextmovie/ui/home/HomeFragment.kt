/*
 * Builds the home screen: it shows rows of filter items and a banner slider, and prompts for VPN,
 * app version and notification permission. It gets both view models from the activity, so the same
 * instances are shared with other fragments and survive view recreation. onCreateView first wires
 * the view models and then registers every LiveData observer. The initial load starts in
 * onViewCreated, and the retry paths reload with getNew set to true. Results come back only
 * through the observed LiveData: homeData, banners, noConnection, isVpnOn, shouldCloseApp and
 * checkVersionResponse.
 */
package com.norvevo.nextmovie.ui.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvevo.nextmovie.models.home.BaseResponseModel
import com.norvevo.nextmovie.models.home.CheckVersionResponse
import com.norvevo.nextmovie.models.home.Slide
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.interfaces.ItemClickListener
import com.denzcoskun.imageslider.models.SlideModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nextappstm.nextmovie.R
import home.FilterItemsAdapter
import home.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import constants.AppConstants
import databinding.FragmentHomeBinding
import base.BaseViewModel
import account.AccountViewModel
import util.TAG

class HomeFragment : Fragment() {


    /**
     * Assigned in initViewModels. It is lateinit, so initRvs, checkVersion and initSlider must run
     * after that call or they throw.
     */
    lateinit var baseViewModel: BaseViewModel

    private var noConnectionDialog: androidx.appcompat.app.AlertDialog? = null

    val viewModel by lazy { ViewModelProvider(requireActivity()).get(HomeViewModel::class.java) }

    lateinit var binding: FragmentHomeBinding

    /**
     * Injects the activity-scoped base and account view models into HomeViewModel. It must run
     * before any observer setup, because those observers read baseViewModel.
     */
    private fun initViewModels() {
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)

        viewModel.baseViewModel = baseViewModel
        viewModel.accountViewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
    }

    /**
     * Wires the buttons of the no-connection layout. Retry reloads fresh data. Errors shows
     * viewModel.errors one per line, so an empty list gives an empty message.
     */
    private fun handelNoConnectionButtons() {
        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // >> Go to channel
        binding.channelButton.setOnClickListener {
            baseViewModel.goToChannel()
        }

        // Show errors
        binding.errorsButton.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext()).setTitle("Errors List")
                .setMessage(viewModel.errors.joinToString("\n"))
                .setCancelable(false)
                .setIcon(R.drawable.baseline_bug_report_24)
                .setNegativeButton("Close") { di: DialogInterface, i: Int -> }.create()
                .show()
        }
    }

    private fun noConnectionDialog() {
        if (noConnectionDialog?.isShowing == true) return

        noConnectionDialog = MaterialAlertDialogBuilder(requireContext()).setTitle(getString(R.string.no_connection))
            .setMessage(getString(R.string.error_receiving_information))
            .setCancelable(false)
            .setIcon(R.drawable.baseline_wifi_off_24)
            .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                run {
                    noConnectionDialog?.dismiss()
                    retryLoadData()
                }
            }.setNegativeButton(getString(R.string.exit)) { _, _ -> requireActivity().finish() }.create()

        noConnectionDialog!!.window?.setDimAmount(0.7f)

        noConnectionDialog!!.show()
    }

    private fun observeCloseApp() {
        // Only a false value is ignored, and any other value finishes the hosting activity.
        viewModel.shouldCloseApp.observe(viewLifecycleOwner) { it ->
            if (it == false) return@observe

            requireActivity().finish()
        }
    }

    private fun observeVpn() {
        // Builds a new non-cancelable dialog each time a value other than false arrives.
        viewModel.isVpnOn.observe(viewLifecycleOwner) { it ->
            if (it == false) return@observe

            val view = layoutInflater.inflate(R.layout.vpn_off_dialog, null)
            val dialog = AlertDialog.Builder(requireContext())
                .setView(view)
                .setCancelable(false)
                .create()

            val button = view.findViewById<Button>(R.id.okButton)
            // A transparent window background lets the custom layout's own shape show instead of
            // the default dialog frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // Resetting isVpnOn to false first re-triggers this observer with false, which returns
            // early, so the dialog is not rebuilt. The retry then requests fresh data.
            button.setOnClickListener { v ->
                viewModel.isVpnOn.value = false
                dialog.dismiss()
                retryLoadData()
            }

            dialog.show()
        }

    }

    private fun observeNoConnectionAndLoading() {
        // Exactly one of the two layouts is visible: true shows the no-connection layout, false
        // shows the content.
        viewModel.noConnection.observe(viewLifecycleOwner) { it ->
            binding.contentLayout.isVisible = !it
            binding.noConnectionLayout.isVisible = it
        }
    }

    private fun initRvs() {
        binding.slidesRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Each homeData emission rebuilds the whole row list. When slides.pass is false, the app
        // locale is also switched to Persian.
        baseViewModel.homeData.observe(viewLifecycleOwner) { it ->
            Log.i(TAG, "initRvs: ${it.slides.pass}")
            if (!it.slides.pass) {
                Log.i(TAG, "initRvs: force change lang to fa")
                forcePersianLanguage()
            }

            // Three fixed rows come first, followed by one row per movie group. For example, two
            // movie groups give five rows in total.
            val list = mutableListOf<Slide<*>>(
                Slide(it.slides.genres, resources.getString(R.string.genres), "genres"),
                Slide(it.slides.stars, resources.getString(R.string.popular_stars), "stars"),
                Slide(it.slides.countries, resources.getString(R.string.countries), "countries")
            )
            list.addAll(it.slides.movies.map { mv -> Slide(mv.items, mv.name, "movies", mv.id) })

            // A new adapter is created on every emission, but it receives the same scrollStates
            // map each time.
            binding.slidesRecyclerView.swapAdapter(FilterItemsAdapter(list, scrollStates), false)
        }
    }

    /**
     * Keyed by String and kept for as long as this fragment instance lives, so it outlives each
     * adapter built in initRvs.
     */
    var scrollStates = HashMap<String, Parcelable?>()

    private fun checkVersion() {
        // A null value is skipped, and so are the types "latest" and "nothing". "force" shows a
        // dialog with no dismiss button, and any other type adds a negative button.
        viewModel.checkVersionResponse.observe(viewLifecycleOwner) { model: BaseResponseModel? ->
            if (model == null) return@observe

            // Expects model.data to be a CheckVersionResponse. The cast fails for any other type.
            val type = (model.data as CheckVersionResponse).type

            if ((type == "latest" || type == "nothing")) return@observe

            // Start update routine
            val isForce = type == "force"

            val title = if (isForce) "نیازمند به\u200cروزرسانی" else "به\u200cروزرسانی"
            val message =
                "${if (isForce) "نسخه فعلی شما قدیمی است، لطفا نسخه جدید رو نصب کنید" else "نسخه جدیدی از برنامه در دسترسه"} (${
                    model.data.latest_version
                })\n" + model.message

            // The positive listener is left null here so the builder installs no auto-dismiss
            // handler. The real handler is attached after show().
            val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(R.drawable.baseline_autorenew_24)
                .setPositiveButton("دانلود نسخه جدید", null)

            if (!isForce) dialogBuilder.setNegativeButton("بیخیال") { di: DialogInterface, i: Int ->
                baseViewModel.msg = ":("
            }

            val dialog = dialogBuilder.create()
            dialog.show()

            // getButton returns the button only after the dialog has been shown, which is why this
            // step follows show().
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val downloadLink = model.data.update_link
                // A null or blank update_link falls back to the website link with update=true
                // appended.
                baseViewModel.setUrl(
                    downloadLink.takeUnless { it.isNullOrBlank() }
                        ?: "${AppConstants.WEBSITE_LINK}?update=true"
                )

                // A forced update keeps the dialog open after the download click, so the user
                // cannot continue.
                if (!isForce) {
                    dialog.dismiss()
                }
            }

            // reset checkVersionResponse value
            viewModel.checkVersionResponse.value = null
        }
    }

    private fun forcePersianLanguage() {
        lifecycleScope.launch {
            // Setting application locales through AppCompatDelegate recreates running activities,
            // so this fragment's view is rebuilt in Persian.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fa"))
        }
    }


    private fun getHomeData(getNew: Boolean = false) {
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed. getNew is false for the first load and true for retries.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.retrieveFilters(getNew, requireContext())
        }
    }

    private fun checkNotificationPermission() {

        // Check if already allowed permission for app
        lifecycleScope.launch {
            // Waits five seconds after view creation, then asks only if notifications are
            // currently disabled.
            delay(5000)
            if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) return@launch

            val dialog =
                AlertDialog.Builder(requireContext()).setTitle("دریافت خبر\u200cهای مهم و به\u200cروزرسانی\u200cها")
                    .setMessage("برای دریافت خبر\u200cهای مهم و برنامه\u200cای، دوست دارین نوتیفیکیشن\u200cهای سینمالند رو دریافت کنین؟")
                    .setPositiveButton("بله, دوست دارم") { _, _ ->
                        // Redirect to app notification settings screen
                        val intent =
                            Intent().setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                        startActivity(intent)
                    }.setNegativeButton("نه, نمی\u200cخواهم") { _, _ -> }.create()

            dialog.show()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = FragmentHomeBinding.inflate(inflater, container, false)

        // Observers are registered here, before getHomeData runs in onViewCreated, so no result is
        // missed.
        initViewModels()
        observeNoConnectionAndLoading()
        observeVpn()
        observeCloseApp()
        handelNoConnectionButtons()
        initRvs()
        checkVersion()
        initSlider()

        checkNotificationPermission()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // First load uses getNew = false. Retries go through retryLoadData with true.
        getHomeData()
    }

    private fun retryLoadData() {
        getHomeData(true)
    }

    private fun initSlider() {
        // A null or empty banner list hides the slider. Each banner becomes one SlideModel in the
        // same order, so the click position indexes the banner list directly.
        baseViewModel.banners.observe(viewLifecycleOwner) {
            binding.sliderLayout.isVisible = !it.isNullOrEmpty()
            val adImageList = ArrayList<SlideModel>() // Create image list

            it?.forEach { banner ->
                adImageList.add(SlideModel(banner.image_url, banner.title))
            }
            binding.imageSlider.setImageList(adImageList, ScaleTypes.FIT)
            binding.imageSlider.setItemClickListener(object : ItemClickListener {
                override fun onItemSelected(position: Int) {
                    val d = it!![position]
                    // Only banners with a non-blank link act on click, passing the link together
                    // with imgb64val to setUrl.
                    if (!d.link.isNullOrBlank()) {
                        baseViewModel.setUrl(d.link, d.imgb64val)
                    }
                }
            })
        }
    }

}
