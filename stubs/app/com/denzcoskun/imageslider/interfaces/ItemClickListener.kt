/* Stand-in for the ImageSlideshow library's click callback (see ImageSlider.kt). */
package com.denzcoskun.imageslider.interfaces

interface ItemClickListener {
    fun onItemSelected(position: Int)
}
