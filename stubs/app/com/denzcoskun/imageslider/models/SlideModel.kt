/* Stand-in for the ImageSlideshow library's slide (see ImageSlider.kt). */
package com.denzcoskun.imageslider.models

class SlideModel(val imageUrl: String? = null, val title: String? = null)
