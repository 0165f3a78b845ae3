package com.norvevo.nextmovie.models.home

/** One row of the home screen: its items, title, kind ("genres", "stars", "countries", "movies") and group id. */
data class Slide<T>(val items: List<T>, val title: String, val type: String, val id: Int = 0)
