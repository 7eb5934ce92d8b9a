/*
 * Builds UserService instances on Retrofit, with Gson bodies and RxJava 2 Singles.
 */
package com.talnenia.connect.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {
    /** The server's address: by default the stub backend (stubs/backend) on this machine. */
    var baseUrl = "http://127.0.0.1:8085/"

    /**
     * Builds a new Retrofit on each call and reads baseUrl then, so changing it affects only
     * services built afterwards. The callback executor serves the Call-returning methods; the
     * Single ones reach the main thread through observeOn.
     */
    fun getUserService(): UserService = Retrofit.Builder()
        .baseUrl(baseUrl)
        // Callbacks touch the screens: deliver them on the main thread on every host, as on a device.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(UserService::class.java)
}
