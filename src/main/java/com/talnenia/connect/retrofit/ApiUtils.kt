package com.talnenia.connect.retrofit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiUtils {
    /** The server's address: by default the stub backend (stubs/backend) on this machine. */
    var baseUrl = "http://127.0.0.1:8085/"

    fun getUserService(): UserService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(UserService::class.java)
}
