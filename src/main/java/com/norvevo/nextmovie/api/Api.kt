package com.norvevo.nextmovie.api

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import constants.AppConstants
import okhttp3.OkHttpClient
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
