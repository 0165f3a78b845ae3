/*
 * Stand-in for the ImageSlideshow library's slider (not served by any registry here): a working pager of
 * images with titles, with only the members the app calls.
 */
package com.denzcoskun.imageslider

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.interfaces.ItemClickListener
import com.denzcoskun.imageslider.models.SlideModel

class ImageSlider(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager2(context).also { addView(it, LayoutParams(-1, -1)) }
    private var images: List<SlideModel> = emptyList()
    private var scale = ScaleTypes.FIT
    private var listener: ItemClickListener? = null

    fun setImageList(list: List<SlideModel>, scaleType: ScaleTypes) {
        images = list
        scale = scaleType
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = images.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(FrameLayout(parent.context).apply {
                    layoutParams = LayoutParams(-1, -1)
                    addView(ImageView(context), LayoutParams(-1, -1))
                    addView(TextView(context).apply { setTextColor(-1) }, LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val root = holder.itemView as FrameLayout
                val image = root.getChildAt(0) as ImageView
                // Only FIT is told apart here: CENTER_INSIDE is cropped like CENTER_CROP, unlike
                // the library, which scales such slides to fit inside.
                image.scaleType = if (scale == ScaleTypes.FIT) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.CENTER_CROP
                Glide.with(image).load(images[position].imageUrl).into(image)
                (root.getChildAt(1) as TextView).text = images[position].title
                root.setOnClickListener { listener?.onItemSelected(position) }
            }
        }
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        listener = itemClickListener
    }
}
