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

/** Liked items as poster cards, each with a delete button. */
class LikesAdapter(val items: MutableList<Movie>) : RecyclerView.Adapter<LikesAdapter.Holder>() {
    class Holder(val binding: ItemLikeBinding) : RecyclerView.ViewHolder(binding.root) {
        val card = ItemHolder(binding.poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLikeBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val movie = items[position]
        holder.card.bind(movie)
        holder.binding.delete.setOnClickListener { it.findFragment<LikesFragment>().viewModel.delete(movie) }
    }
}

/** 0 loading, 1 new items (those of allItems not yet shown), 2 a deleted item, 3 no result. */
class LikesCallback(val fragment: LikesFragment, val event: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        val binding = fragment.binding!!
        val dataSet = fragment.dataSet
        when (event) {
            0 -> binding.progress.isVisible = value == true
            1 -> {
                val all = fragment.viewModel.allItems
                val start = dataSet.size
                dataSet.addAll(all.subList(start, all.size))
                fragment.adaptor.notifyItemRangeInserted(start, all.size - start)
            }
            2 -> dataSet.indexOf(value).takeIf { it >= 0 }?.let {
                dataSet.removeAt(it)
                fragment.adaptor.notifyItemRemoved(it)
            }
            3 -> binding.noResult.isVisible = value == true
        }
    }
}

/** Keeps the list's scroll state under "x" and asks for the next page once the end of the list shows. */
class LikesScrollListener(val fragment: LikesFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        recyclerView.layoutManager!!.onSaveInstanceState()?.let { fragment.scrollStates["x"] = it }
        if (!recyclerView.canScrollVertically(1)) fragment.viewModel.getResults(true)
    }
}

class ObserverWrapper(val callback: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = callback(value)
}
