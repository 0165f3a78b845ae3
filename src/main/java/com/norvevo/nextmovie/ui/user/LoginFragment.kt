/*
 * Runs a two-step phone login: the user enters a mobile number, then the code sent to it. LiveData
 * from a fragment-scoped LoginViewModel switches the steps, shimmer loaders and resend countdown.
 * That view model is handed the activity-scoped BaseViewModel and AccountViewModel before any
 * observer is attached. When loginDone turns true the screen navigates home, choosing the action
 * from the accountToClear argument. The companion's checkIsLogin is the gate other screens call
 * before showing account content.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import account.AccountViewModel
import user.LoginViewModel
import databinding.FragmentLoginBinding

class LoginFragment : Fragment() {
    private var binding: FragmentLoginBinding? = null
    private var timer: CountDownTimer? = null
    private lateinit var viewModel: LoginViewModel
    lateinit var baseViewModel: BaseViewModel
    /**
     * Placed on the number field when checkMobileNumber returns false.
     */
    var error: String = ""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ) = FragmentLoginBinding.inflate(inflater, container, false).apply {
        binding = this
    }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view starts the countdown again from the view model's resendSeconds.
        timer?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the login state is not shared with other screens, unlike the
        // two activity-scoped view models below.
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        baseViewModel = ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        val accountViewModel =
            ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        viewModel.baseViewModel = baseViewModel
        viewModel.accountViewModel = accountViewModel
        // When login menus are turned off the screen backs out at once, though the setup below
        // still runs.
        if (baseViewModel.showLoginMenus.value == false)
            requireActivity().onBackPressedDispatcher.onBackPressed()

        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            if (loading) {
                // The label is cleared while the shimmer runs and restored once loading ends.
                binding!!.continueText.text = ""
                binding!!.loadingLogin.startShimmer()
            } else {
                binding!!.loadingLogin.stopShimmer()
                binding!!.continueText.text = "ادامه"
            }
        }
        viewModel.loadingOtp.observe(viewLifecycleOwner) { loading ->
            binding!!.continueLayout.isEnabled = !loading
            if (loading) {
                binding!!.confirmText.text = ""
                binding!!.loadingOtpConfirm.startShimmer()
            } else {
                binding!!.loadingOtpConfirm.stopShimmer()
                binding!!.confirmText.text = "ورود"
            }
        }
        viewModel.stepMobile.observe(viewLifecycleOwner) { value ->
            if (value) {
                binding!!.mobileStep.visibility = View.VISIBLE
                binding!!.otpStep.visibility = View.GONE
                binding!!.backButton.visibility = View.GONE
            } else {
                binding!!.mobileStep.visibility = View.GONE
                binding!!.otpStep.visibility = View.VISIBLE
                binding!!.backButton.visibility = View.VISIBLE
            }
        }
        viewModel.mobile.observe(viewLifecycleOwner) { value ->
            binding!!.mobileText.text = "کد ورود به شماره ${value} ارسال شد"
        }
        viewModel.resendSeconds.observe(viewLifecycleOwner) { value ->
            timer?.cancel()
            timer = object : CountDownTimer((value ?: 72) * 1000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val time = millisUntilFinished / 1000L
                    binding!!.resendButton.text = "(${time}) ارسال مجدد"
                    binding!!.resendButton.isEnabled = false
                }

                override fun onFinish() {
                    binding!!.resendButton.text = "ارسال مجدد"
                    binding!!.resendButton.isEnabled = true
                }
            }.start()
        }
        viewModel.loginDone.observe(viewLifecycleOwner) { value ->
            if (value) {
                // When the accountToClear argument equals the login destination the global home
                // action is used; otherwise the login-to-home action is used.
                findNavController().navigate(
                    if (NavigationGraphXmlArgs.fromBundle(requireArguments()).accountToClear == R.id.loginFragment)
                        LoginFragmentDirections.actionGlobalHomeFragment()
                    else LoginFragmentDirections.actionLoginFragmentToHomeFragment()
                )
            }
        }

        binding!!.loginButton.setOnClickListener {
            // The trimmed number is both checked and sent.
            if (!checkMobileNumber(binding!!.editTextNumber.editText!!.text.toString().trim())) {
                binding!!.editTextNumber.error = error
            } else {
                binding!!.editTextNumber.error = null
                viewModel.checkMobileRegistered(binding!!.editTextNumber.editText!!.text.toString().trim())
            }
        }
        binding!!.closeButton.setOnClickListener {
            Navigation.findNavController(it).navigateUp()
        }
        binding!!.otpButton.setOnClickListener {
            var valid = true
            // Non-digits are dropped, so 12 34-56 becomes 123456. The result is stored in
            // viewModel.otp before validation, for confirmLogin to read, and codes longer than six
            // digits pass.
            val numbers = binding!!.otpText.editText!!.text.toString()
                .filter { number -> number.isDigit() }.also {
                    viewModel.otp = it
                }
            when {
                numbers.isEmpty() -> {
                    binding!!.otpText.error = "کد فعال‌سازی نمی‌تواند خالی باشد."
                    valid = false
                }
                numbers.length < 6 -> {
                    binding!!.otpText.error = "کد فعال‌سازی باید ۶ رقمی باشد یا ریسند را بزنید."
                    valid = false
                }
                else -> binding!!.otpText.error = null
            }
            if (valid) viewModel.confirmLogin()
        }
        binding!!.resendButton.setOnClickListener {
            viewModel.resendOtp()
        }
        binding!!.backButton.setOnClickListener {
            viewModel.stepMobile.value = true
        }
        binding!!.confirmButton.setOnClickListener {
            viewModel.registerName()
        }
    }

    companion object {
        fun checkIsLogin(fragment: Fragment, destinationId: Int? = null): Boolean {
            val activity = fragment.requireActivity()
            val role = ViewModelProvider(activity)
                .get(AccountViewModel::class.java).account.value?.role
            // Logged in means a non-null, non-blank role other than guest.
            if (role != "guest" && role?.isNotBlank() == true) return true
            val base = ViewModelProvider(activity)
                .get(BaseViewModel::class.java)
            // With slides.pass set, a non-cancelable dialog is shown and login is not opened. The
            // dialog's button dismisses it and backs out of the calling screen.
            if (base.homeData.value?.slides?.pass == true) {
                MaterialAlertDialogBuilder(fragment.requireContext())
                    .setTitle("نحوه ورود به حساب")
                    .setMessage("برای ورود به حساب حتما باید با آیپی داخلی وارد شوید!")
                    .setCancelable(false)
                    .setIcon(R.drawable.baseline_account_circle_24)
                    .setPositiveButton("بازگشت", null).create().apply {
                        show()
                        getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener {
                                dismiss()
                                fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
                            }
                    }
                return false
            }
            // The message is stored on the shared BaseViewModel before login opens.
            base.msg = "ابتدا وارد حساب شوید!"
            val navController = fragment.findNavController()
            navController.navigate(R.id.loginFragment)
            // The second navigate runs with login as the current destination. Without
            // destinationId it pops up to and including that entry; with one, it pops back to that
            // destination and keeps it.
            navController.navigate(
                R.id.loginFragment, null,
                navController.currentDestination?.run {
                    NavOptions.Builder()
                        .setPopUpTo(destinationId ?: id, destinationId == null)
                        .build()
                }
            )
            // Both not-logged-in paths return false, so callers stop their setup.
            return false
        }
    }
}
