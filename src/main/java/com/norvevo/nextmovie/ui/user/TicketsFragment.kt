/*
 * Lists the user's tickets in a vertical RecyclerView backed by a TicketViewModel scoped to this
 * fragment. The adapter is built from the list that items holds at start. After that, each newItem
 * position triggers a single-row insert notification, and each change to items calls fixOffset.
 * The noResult and loading flags switch the empty-state and progress views. The add button opens
 * NewTicketBottomSheetDialog as a child, which fetches this same view model and so adds to the
 * list shown here.
 */
package com.norvevo.nextmovie.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseViewModel
import com.norvevo.nextmovie.models.user.ticket.Ticket
import account.AccountViewModel
import user.TicketsAdapter
import user.TicketViewModel
import databinding.TicketsBinding

class TicketsFragment : Fragment() {
    private lateinit var binding: TicketsBinding
    private lateinit var viewModel: TicketViewModel
    lateinit var baseViewModel: BaseViewModel
    private lateinit var layoutManager: LinearLayoutManager
    lateinit var dataSet: MutableList<Ticket>
    private lateinit var adaptor: TicketsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TicketsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is scoped to this fragment rather than the activity, which is what lets the child
        // dialog's requireParentFragment lookup reach the same instance.
        viewModel = ViewModelProvider(this)[TicketViewModel::class.java]
        baseViewModel = ViewModelProvider(this.requireActivity())[BaseViewModel::class.java]
        val accountViewModel = ViewModelProvider(this.requireActivity())[AccountViewModel::class.java]
        viewModel.baseViewModel = baseViewModel
        viewModel.accountViewModel = accountViewModel

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.ticketsList.layoutManager = layoutManager
        // items must already hold a list before getResults runs, or the !! throws.
        dataSet = viewModel.items.value!!
        adaptor = TicketsAdapter(dataSet)
        binding.ticketsList.adapter = adaptor


        viewModel.items.observe(viewLifecycleOwner) {
            // The emitted list itself is unused; each emission only triggers fixOffset.
            viewModel.fixOffset()
        }


        viewModel.newItem.observe(viewLifecycleOwner) {
            // newItem carries the inserted row's position, for example 3 for a fourth ticket, so
            // only that row is added and bound.
            adaptor.notifyItemInserted(it)
        }


        // The dialog is a child so that it shares this fragment's view model
        binding.addTicketButton.setOnClickListener {
            val sheet = NewTicketBottomSheetDialog()
            sheet.show(this.childFragmentManager, NewTicketBottomSheetDialog.TAG)
        }


        viewModel.noResult.observe(viewLifecycleOwner) {
            // true shows both empty-state views, and false hides them.
            if (it) {
                binding.noResultImage.visibility = View.VISIBLE
                binding.noResultText.visibility = View.VISIBLE
            } else {
                binding.noResultImage.visibility = View.GONE
                binding.noResultText.visibility = View.GONE
            }
        }


        viewModel.loading.observe(viewLifecycleOwner) {
            // While loading, the whole content area gives way to the progress bar.
            if (it) {
                binding.ticketsContent.visibility = View.GONE
                binding.progressBar.visibility = View.VISIBLE
            } else {
                binding.ticketsContent.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE
            }
        }

        // This starts the fetch after every observer is attached, so the loading, noResult and
        // newItem updates it causes reach the views above.
        viewModel.getResults()
    }
}
