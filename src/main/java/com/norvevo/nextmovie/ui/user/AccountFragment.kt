/*
 * Shows the signed-in user's profile and routes its buttons to login, logout and the subscription
 * purchase screen. Both view models come from the activity, so account data is shared with the
 * other user screens. The fragment first gates on LoginFragment.checkIsLogin before it observes
 * anything. After that, each account emission rewrites the profile views, and getMe is called
 * right after the observer is attached.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.nextappstm.nextmovie.R
import base.BaseViewModel
import account.AccountViewModel
import databinding.FragmentAccountBinding

class AccountFragment : Fragment() {
    /**
     * Set in onCreateView and read with !! afterwards, so it must not be touched before the view
     * exists.
     */
    private var binding: FragmentAccountBinding? = null
    private lateinit var viewModel: AccountViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAccountBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        // The account view model gets the same activity-scoped BaseViewModel instance that the
        // other screens use.
        viewModel.baseViewModel =
            ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        // When no user is logged in, checkIsLogin has already shown a dialog or opened login with
        // popUpTo the home destination. Setup stops here, so no observer or listener is attached.
        if (!LoginFragment.checkIsLogin(this, R.id.homeFragment)) return
        val profileViews = binding!!.profile
        // A null or blank role matches neither branch and leaves the views as they are set below.
        viewModel.account.observe(viewLifecycleOwner) { account ->
            if (account.role == "guest") {
                profileViews.guestView.visibility = View.VISIBLE
                profileViews.loginButton.visibility = View.GONE
            } else if (account.role?.isNotBlank() == true) {
                profileViews.guestView.visibility = View.GONE
                profileViews.loginButton.visibility = View.VISIBLE
                profileViews.username.text = account.username
                profileViews.bio.text = account.bio
                if (!account.fullName.isNullOrBlank()) {
                    profileViews.fullName.text = account.fullName
                    profileViews.fullName.visibility = View.VISIBLE
                } else
                    profileViews.fullName.visibility = View.GONE

                if (!account.invited_by_username.isNullOrBlank()) {
                    profileViews.invitedBy.text =
                        "دعوت شده توسط ${account.invited_by_username}"
                    profileViews.invitedBy.visibility = View.VISIBLE
                } else
                    profileViews.invitedBy.visibility = View.GONE

                // With a subscription and a non-blank subEndTime T, the text becomes the
                // subscription label followed by (T). Without a subscription, the other label is
                // shown unchanged.
                var vipText =
                    if (account.sub == null) "ویژه پلاس۰" else "اشتراک پلاس۲۰-۳۰-۴۰"
                if (account.sub != null && account.subEndTime?.isBlank() == false) {
                    vipText += "(${account.subEndTime})"
                }
                profileViews.vipText.text = vipText
                profileViews.email.text = account.email
            }
        }.also { viewModel.getMe() }

        profileViews.guestView.visibility = View.GONE
        profileViews.loginButton.visibility = View.VISIBLE
        profileViews.loginButton.setOnClickListener {
            requireActivity().gotoLogin()
        }
        profileViews.logoutButton.setOnClickListener {
            requireActivity().logout()
        }
        profileViews.buyVipButton.setOnClickListener { openBuyVipPage(it.findNavController()) }
    }

    companion object {
        /**
         * Lives in the companion so any screen holding a NavController can open the purchase page.
         */
        fun openBuyVipPage(navController: NavController) {
            navController.navigate(R.id.buySubscriptionFragment)
        }
    }


}
