/*
 * Holds the ticket list, pages it in and adds new tickets, showing them in a plain text adapter
 * and a bottom sheet. Every insertion goes through add, which changes the one list in place,
 * reports the position in newItem and re-posts items. getResults fetches from offset, and
 * fixOffset must move offset to the loaded count before the next page is requested.
 */
package user

import account.AccountViewModel
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import base.BaseViewModel
import com.norvevo.nextmovie.api.AccountApi
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.request
import com.norvevo.nextmovie.models.user.ticket.Ticket
import com.norvevo.nextmovie.ui.user.NewTicketBottomSheetDialog

/** The user's tickets, newest first, a page from offset at a time; items holds the list the adapter shows. */
class TicketViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    lateinit var accountViewModel: AccountViewModel
    val items = MutableLiveData<MutableList<Ticket>>(ArrayList())
    /**
     * Position of the latest insertion: 0 for a saved ticket, the end of the list for paged ones.
     */
    val newItem = MutableLiveData<Int>()
    val noResult = MutableLiveData(false)
    val loading = MutableLiveData(false)
    private var offset = 0

    fun getResults() = request(baseViewModel, loading) {
        // Each ticket is appended at the current end, firing newItem once per ticket. noResult is
        // true only if the list is still empty after the page.
        Api.create<AccountApi>().tickets(offset).data.forEach { add(items.value!!.size, it) }
        noResult.value = items.value!!.isEmpty()
    }

    fun fixOffset() {
        // With 20 tickets in the list, the next request starts at 20; tickets added by save are
        // counted too.
        offset = items.value!!.size
    }

    fun save(text: String) = request(baseViewModel) {
        val answer = Api.create<AccountApi>().newTicket(mapOf("text" to text))
        add(0, answer.data)
        noResult.value = false
        answer.message?.let { baseViewModel.msg = it }
    }

    private fun add(position: Int, ticket: Ticket) {
        items.value!!.add(position, ticket)
        newItem.value = position
        // Reassigning the same list notifies observers of items, because its contents changed
        // without a new value being set.
        items.value = items.value
    }
}

class TicketsAdapter(private val items: MutableList<Ticket>) : RecyclerView.Adapter<TicketsAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context).apply { setPadding(32, 24, 32, 24); setTextColor(Color.WHITE) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The ticket's text, then its status on a second line.
        holder.text.text = items[position].run { "$text\n$status" }
    }

    override fun getItemCount() = items.size
}

/** The new ticket sheet's buttons: 0 saves the text, 1 cancels; both close the sheet. */
class DialogClickListener(private val dialog: NewTicketBottomSheetDialog, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> dialog.viewModel.save(dialog.binding.ticketInput.text.toString().trim())
        }
        dialog.dismiss()
    }
}

/** Enables saving only when the ticket has text. */
class TextChangeListener(private val dialog: NewTicketBottomSheetDialog) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        dialog.binding.saveButton.isEnabled = !s.isNullOrBlank()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
