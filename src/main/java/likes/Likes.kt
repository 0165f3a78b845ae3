/*
 * Shows liked movies in a list that LikesCallback keeps in step with LikesFragment's view model.
 * The fragment's dataSet follows allItems: new items are appended from where dataSet ends, and a
 * deleted item is removed on its own, each with a matching adapter notification. The scroll
 * listener saves the scroll state and asks for more results once the bottom is reached.
 */
package likes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.findFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.ui.movie.likes.LikesFragment
import databinding.ItemLikeBinding
import home.ItemHolder

/** Poster cards, each with a delete button. */
class LikesAdapter(val items: MutableList<Movie>) : RecyclerView.Adapter<LikesAdapter.Holder>() {
    class Holder(val binding: ItemLikeBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Reuses the shared poster card, so a liked movie shows and opens the same way it does in
         * other lists.
         */
        val card = ItemHolder(binding.poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLikeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val movie = items[position]
        holder.card.bind(movie)
        // The delete goes through the view model; the item leaves the list only when event 2 comes
        // back.
        holder.binding.delete.setOnClickListener { it.findFragment<LikesFragment>().viewModel.delete(movie) }
    }
}

/** 0 loading, 1 new items (those of allItems not shown yet), 2 a deleted item, 3 no result. */
fun LikesCallback(f: LikesFragment, event: Int): (Any?) -> Unit = { value ->
    val dataSet = f.dataSet
    val all = f.viewModel.allItems
    val start = dataSet.size
    when (event) {
        0 -> f.binding!!.progress.isVisible = value == true
        // Only the tail past dataSet's size is appended. With 12 shown and 24 in allItems,
        // positions 12 to 23 are inserted; an empty tail makes addAll return false and nothing is
        // notified.
        1 -> if (dataSet.addAll(all.subList(start, all.size))) f.adaptor.notifyItemRangeInserted(start, all.size - start)
        // The index is taken before the removal so the notification names the right position. An
        // item that is not shown is ignored.
        2 -> dataSet.indexOf(value).takeIf { dataSet.remove(value) }?.let { f.adaptor.notifyItemRemoved(it) }
        else -> f.binding!!.noResult.isVisible = value == true
    }
}

/** Keeps the scroll state under "x" and asks for the next page once the end of the list shows. */
class LikesScrollListener(val f: LikesFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        recyclerView.layoutManager!!.onSaveInstanceState()?.let { f.scrollStates["x"] = it }
        // This can fire on several scroll events in a row at the bottom; handling the repeats is
        // left to getResults.
        if (!recyclerView.canScrollVertically(1)) f.viewModel.getResults(true)
    }
}

fun ObserverWrapper(callback: (Any?) -> Unit) = Observer<Any?> { callback(it) }
