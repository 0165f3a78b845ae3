/*
 * Shows the signed-in user's profile from view models scoped to the activity. A loading flag swaps
 * three content sections for a progress bar. Once getProfile delivers the account, the code fills
 * in the username and an age line and requests upcoming reminders for that age. The reminders then
 * fill the bio one per line. The account controls that this page does not use stay hidden.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseViewModel
import account.AccountViewModel
import user.ProfileViewModel
import databinding.AccountProfileBinding

class ProfileFragment : Fragment() {
    private lateinit var viewModel: ProfileViewModel
    private lateinit var accountViewModel: AccountViewModel
    /**
     * This is nullable and read with !! everywhere, so it must only be used while the view exists.
     */
    private var binding: AccountProfileBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = AccountProfileBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this.requireActivity())[ProfileViewModel::class.java]
        accountViewModel = ViewModelProvider(this.requireActivity())[AccountViewModel::class.java]
        val baseViewModel = ViewModelProvider(this.requireActivity())[BaseViewModel::class.java]
        // Only the profile model receives the base model; the account model is fetched but never
        // given anything here.
        viewModel.baseViewModel = baseViewModel

        // A LiveData observer fires only once the view lifecycle is started, so the manual setup
        // below applies first and this then takes over.
        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                binding!!.profileHeader.visibility = View.GONE
                binding!!.profileDetails.visibility = View.GONE
                binding!!.profileContent.visibility = View.GONE
                binding!!.progressBar.visibility = View.VISIBLE

            } else {
                binding!!.profileHeader.visibility = View.VISIBLE
                binding!!.profileDetails.visibility = View.VISIBLE
                binding!!.profileContent.visibility = View.VISIBLE
                binding!!.progressBar.visibility = View.GONE
            }
        }

        // Start in the loading state until the profile arrives
        binding!!.profileHeader.visibility = View.GONE
        binding!!.profileDetails.visibility = View.GONE
        binding!!.profileContent.visibility = View.GONE
        binding!!.progressBar.visibility = View.VISIBLE

        // The observers below are registered after this call, but LiveData still hands them the
        // latest value once they become active.
        viewModel.getProfile()
        viewModel.account.observe(viewLifecycleOwner) {
            // A null account throws here. The reminders come back through the reminders observer,
            // not as a return value.
            viewModel.upComingReminders(it!!.age)
            binding!!.username.text = it.username
            // The fullName view shows a sentence built from it.age, not a name.
            binding!!.fullName.text = "${it.age} روز از عضویت شما گذشته"
        }
        // An empty reminder list leaves the bio blank.
        viewModel.reminders.observe(viewLifecycleOwner) { binding!!.bio.text = it.joinToString("\n") }
        // Switching account, buying and logging out are the account page's.
        binding!!.run { listOf(loginButton, buyVipButton, logoutButton).forEach { it.visibility = View.GONE } }
    }
}
