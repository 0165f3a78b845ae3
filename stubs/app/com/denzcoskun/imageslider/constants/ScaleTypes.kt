/* Stand-in for the ImageSlideshow library's scale types (see ImageSlider.kt). */
package com.denzcoskun.imageslider.constants

enum class ScaleTypes { FIT, CENTER_CROP, CENTER_INSIDE }
