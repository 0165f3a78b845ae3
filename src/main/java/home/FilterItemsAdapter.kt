/*
 * Binds list items of several model types into poster cards, and lays out the home screen as rows
 * of titled horizontal lists. ItemHolder picks a title and an image for each type and routes taps
 * to open, and ItemsAdapter fills one row from a slide's items. FilterItemsAdapter gives each
 * bound row a new ItemsAdapter, saves the row's layout manager state in scrollStates when the row
 * is recycled, and restores it the next time the same key is bound.
 */
package home

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvevo.nextmovie.models.home.Country
import com.norvevo.nextmovie.models.home.Genre
import com.norvevo.nextmovie.models.home.Movie
import com.norvevo.nextmovie.models.home.Slide
import com.norvevo.nextmovie.models.home.Star
import databinding.ItemPosterBinding
import databinding.ItemRowBinding
import utils.PosterLoader

/** One poster or title card, for any list item: a movie, a genre, a country or a star. A tap opens it. */
class ItemHolder(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root) {
    constructor(parent: ViewGroup) : this(ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    fun bind(item: Any) {
        // Any item that is not a Movie, Star or Genre must be a Country, or the cast fails.
        val (title, image) = when (item) {
            is Movie -> item.title to item.poster
            is Star -> item.name to item.image
            is Genre -> item.title to null
            else -> (item as Country).title to null
        }
        binding.title.text = title
        // Genres and countries have no image, so their card shrinks to the title. A reused holder
        // turns the image back on when it shows a poster.
        binding.image.visibility = if (image == null) View.GONE else View.VISIBLE
        if (image != null) PosterLoader.load(binding.image, image)
        binding.root.setOnClickListener { open(it, item) }
    }
}

class ItemsAdapter(val items: List<Any?>) : RecyclerView.Adapter<ItemHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHolder(parent)
    override fun getItemCount() = items.size
    /**
     * A null item in the list throws here.
     */
    override fun onBindViewHolder(holder: ItemHolder, position: Int) = holder.bind(items[position]!!)
}

/**
 * The home screen's rows: a title and a horizontal list each. Each row's scroll position is kept in
 * scrollStates under its type and id, so it survives recycling and a new adapter.
 */
class FilterItemsAdapter(val slides: MutableList<Slide<*>>, val scrollStates: HashMap<String, Parcelable?>) :
    RecyclerView.Adapter<FilterItemsAdapter.RowHolder>() {

    class RowHolder(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root) {
        var key = ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val binding = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Set once when the row is created; the !! in onBindViewHolder and onViewRecycled relies
        // on it.
        binding.items.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
        return RowHolder(binding)
    }

    override fun getItemCount() = slides.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val slide = slides[position]
        // The key joins type and id with no separator, e.g. type "genres" and id 3 give "genres3".
        // The same key is used to read and to write scrollStates.
        holder.key = "${slide.type}${slide.id}"
        holder.binding.title.text = slide.title
        holder.binding.title.setOnClickListener { openRow(it, slide.type) }
        holder.binding.items.adapter = ItemsAdapter(slide.items)
        // Restored after the new adapter is set, so the row returns to where it was scrolled.
        holder.binding.items.layoutManager!!.onRestoreInstanceState(scrollStates[holder.key])
    }

    override fun onViewRecycled(holder: RowHolder) {
        // State is saved only when a row is recycled, so a row that is still on screen when the
        // adapter is replaced keeps its older saved state.
        scrollStates[holder.key] = holder.binding.items.layoutManager!!.onSaveInstanceState()
    }
}
