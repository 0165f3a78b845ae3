/*
 * Loads the liked movies page by page and removes likes. getResults stops overlapping and repeated
 * loads. Each page is added to allItems and sent on its own through items, while deleteItem,
 * noResult and resetDataset tell the list what changed. baseViewModel must be set before any call,
 * since messages and errors go through it.
 */
package com.norvevo.nextmovie.ui.movie.likes

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.norvevo.nextmovie.api.Api
import com.norvevo.nextmovie.api.SocialApi
import com.norvevo.nextmovie.models.home.Movie
import kotlinx.coroutines.launch

/** The user's liked items, loaded a page at a time into allItems; items announces each page. */
class LikesViewModel : ViewModel() {
    lateinit var baseViewModel: BaseViewModel
    val loading = MutableLiveData(false)
    val allItems = mutableListOf<Movie>()
    val items = MutableLiveData<List<Movie>>()
    val deleteItem = MutableLiveData<Movie>()
    val noResult = MutableLiveData(false)
    val resetDataset = MutableLiveData<Boolean>()
    private var page = 0
    private var lastPage = false

    /** The first page when none is loaded yet; with nextPage, the page after the last loaded. */
    fun getResults(nextPage: Boolean) {
        // Skips the call while a page is loading, after an empty page, and when a first load is
        // asked for again once page is above 0 and nextPage is false.
        if (loading.value == true || lastPage || (page > 0 && !nextPage)) return
        // The list is told to start over only before the first page.
        if (page == 0) resetDataset.value = true
        loading.value = true
        viewModelScope.launch {
            try {
                // page goes from 0 to 1 on the first call, then to 2, 3 and so on.
                val result = Api.create<SocialApi>().likes(++page)
                result.message?.let { baseViewModel.msg = it }
                // An empty page marks the end, and later calls then do nothing.
                lastPage = result.data.isEmpty()
                allItems.addAll(result.data)
                items.value = result.data
                noResult.value = allItems.isEmpty()
            } catch (e: Exception) {
                // Undoes the increment so the same page is asked for again next time.
                page--
                baseViewModel.errorMsg = e.message ?: ""
            }
            loading.value = false
        }
    }

    fun delete(movie: Movie) = viewModelScope.launch {
        try {
            Api.create<SocialApi>().deleteLike(movie.id)
            // The item is removed locally only after the backend accepts the delete.
            allItems.remove(movie)
            deleteItem.value = movie
            noResult.value = allItems.isEmpty()
        } catch (e: Exception) {
            baseViewModel.errorMsg = e.message ?: ""
        }
    }
}
