/*
 * Lets the user edit their name, username, bio and avatar against the activity-scoped
 * AccountViewModel. The account observer fills the form, and the two loading observers toggle
 * progress views and the save button. Save validates the username before calling updateProfile.
 * Avatar picking goes through an activity result launcher that previews the image with Glide and
 * then hands the URI to uploadAvatar.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputLayout
import account.AccountViewModel
import user.UsernameTextWatcher
import base.BaseViewModel
import databinding.FragmentEditProfileBinding

class EditProfileFragment : Fragment() {
    private lateinit var viewModel: AccountViewModel
    private var binding: FragmentEditProfileBinding? = null
    private lateinit var etUsername: TextInputLayout
    private lateinit var etName: TextInputLayout
    private lateinit var etBio: TextInputLayout
    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment is created. A null URI, as when the picker is cancelled, does nothing.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        if (it != null) {
            Glide.with(requireContext()).load(it).into(binding!!.profile)
            viewModel.uploadAvatar(it, requireContext().contentResolver)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditProfileBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etName = binding!!.etName
        etUsername = binding!!.etUsername
        etBio = binding!!.etBio

        viewModel = ViewModelProvider(requireActivity()).get(AccountViewModel::class.java)
        viewModel.baseViewModel =
            ViewModelProvider(requireActivity()).get(BaseViewModel::class.java)
        // Every account emission overwrites the three fields, so any text typed before an emission
        // is replaced.
        viewModel.account.observe(viewLifecycleOwner) { profile ->
            val binding = binding!!
            binding.etName.editText?.setText(profile.fullName ?: "")
            binding.etUsername.editText?.setText(profile.username ?: "")
            binding.etBio.editText?.setText(profile.bio ?: "")
            // Counts the bio just set, so 42 characters gives 42/100. Nothing in this class
            // updates it while the user types.
            binding.etBio.helperText = "${binding.etBio.editText?.text?.length}/100"
            Glide.with(requireContext()).load(profile.avatar).into(binding.profile)
        }
        viewModel.loading.observe(viewLifecycleOwner) { value ->
            binding!!.loading.visibility = if (value) View.VISIBLE else View.GONE
            binding!!.saveButton.isEnabled = !value
        }
        viewModel.loadingUpload.observe(viewLifecycleOwner) { value ->
            binding!!.loadingGallery.visibility = if (value) View.VISIBLE else View.GONE
        }
        binding!!.saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only the bio is trimmed; the name and username are sent as typed.
                val bio = etBio.editText!!.text.toString().trim()
                val name = etName.editText!!.text.toString()
                val username = etUsername.editText!!.text.toString()
                    .let { it.ifEmpty { null } }
                // A blank username gets a toast. A non-blank one that fails isValidUsername sends
                // nothing and shows no message.
                if (binding!!.etUsername.editText!!.text.isNullOrBlank()) {
                    Toast.makeText(
                        requireContext(),
                        "نام کاربری نباید خالی باشه",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else if (isValidUsername()) {
                    // The save button stays disabled until the request ends, as the loading
                    // observer turns it back on.
                    viewModel.updateProfile(
                        fullName = name,
                        username = username,
                        bio = bio,
                    ).also { binding!!.saveButton.isEnabled = false }
                }
            }
        })
        binding!!.backButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        etUsername.editText?.addTextChangedListener(UsernameTextWatcher(this))
        binding!!.pickImageButton.setOnClickListener {
            launcher.launch("image/*")
        }
    }

    /**
     * The pattern needs a letter first, then 1 to 30 letters, digits or underscores, then a letter
     * or digit last, so 3 to 32 characters in all. For example, a_1 passes, ab is too short and
     * ab_ ends in an underscore.
     */
    fun isValidUsername(): Boolean {
        val value = binding!!.etUsername.editText?.text.toString()

        val regex = "^[a-zA-Z][a-zA-Z0-9_]{1,30}[a-zA-Z0-9]$".toRegex()
        return value.matches(regex)
    }
}
