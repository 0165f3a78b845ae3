package com.norvevo.nextmovie.api

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import com.google.gson.Gson
import constants.AppConstants
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Every answer of the backend: the payload in data and an optional message. */
@Keep
data class Envelope<T>(val data: T, val message: String?)

/**
 * The REST client: one Retrofit for AppConstants.API_URL, sending the login token with every request.
 * Each screen area declares its own endpoints interface and gets it through create().
 */
object Api {
    private var prefs: SharedPreferences? = null
    private var retrofit: Pair<String, Retrofit>? = null

    var token: String? = null
        set(value) {
            field = value
            prefs?.edit()?.putString("token", value)?.apply()
        }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        token = prefs!!.getString("token", null)
    }

    fun <T> create(service: Class<T>): T {
        val url = AppConstants.API_URL
        val r = retrofit?.takeIf { it.first == url }?.second ?: Retrofit.Builder().baseUrl(url)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                token?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().also { retrofit = url to it }
        return r.create(service)
    }

    inline fun <reified T> create(): T = create(T::class.java)
}

/** Runs a backend call in the view model's scope, with busy set meanwhile and a failure shown as a message. */
fun ViewModel.request(base: BaseViewModel, busy: MutableLiveData<Boolean>? = null, block: suspend () -> Unit) =
    viewModelScope.launch {
        busy?.value = true
        try {
            block()
        } catch (e: Exception) {
            base.errorMsg = e.reason()
        } finally {
            busy?.value = false
        }
    }

/** The backend's message for a failed call, else the error's own. */
fun Exception.reason(): String = (this as? HttpException)?.response()?.errorBody()?.string()
    ?.let { runCatching { Gson().fromJson(it, Envelope::class.java).message }.getOrNull() } ?: message ?: "خطا"
