package filteritems

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import home.ItemHolder

/** A grid of poster cards whose whole list is replaced by submit: results, similar items or stars. */
class SimilarAdapter : RecyclerView.Adapter<ItemHolder>() {
    private var items: List<Any> = emptyList()

    fun submit(list: List<Any>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHolder(parent)
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: ItemHolder, position: Int) = holder.bind(items[position])
}
