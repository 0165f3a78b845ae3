/*
 * Provides a bottom sheet where a new ticket is entered and then saved or cancelled. When its view
 * is created, it fetches the TicketViewModel scoped to its parent fragment and gives it the
 * activity-wide base and account view models. The buttons and the text field hand this dialog to
 * listener classes, which carry out the work.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import base.BaseViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import account.AccountViewModel
import user.DialogClickListener
import user.TextChangeListener
import user.TicketViewModel
import databinding.NewTicketDialogBinding

class NewTicketBottomSheetDialog : BottomSheetDialogFragment() {
    lateinit var binding: NewTicketDialogBinding
    lateinit var viewModel: TicketViewModel
    lateinit var baseViewModel: BaseViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = NewTicketDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shares the ticket view model of the fragment that hosts this dialog
        viewModel = ViewModelProvider(this.requireParentFragment())[TicketViewModel::class.java]
        baseViewModel = ViewModelProvider(this.requireActivity())[BaseViewModel::class.java]
        val accountViewModel = ViewModelProvider(this.requireActivity())[AccountViewModel::class.java]
        // This runs on every view creation; the activity-scoped providers return the same
        // instances each time.
        viewModel.baseViewModel = baseViewModel
        viewModel.accountViewModel = accountViewModel

        // Both buttons share one listener class, and the second argument tells them apart: 0 for
        // save, 1 for cancel.
        binding.saveButton.setOnClickListener(DialogClickListener(this, 0))
        binding.cancelButton.setOnClickListener(DialogClickListener(this, 1))
        binding.ticketInput.addTextChangedListener(TextChangeListener(this))
    }

    companion object {
        /**
         * TicketsFragment passes this tag when it shows the sheet.
         */
        val TAG = "TicketDialog"
    }
}
