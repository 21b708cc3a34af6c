package com.normerex.network

import com.renvovan.rainbowchat.Const
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one HttpService, on Const.BASE_URL. Kotlin reads it as HttpClient.api or
 * HttpClient.getApi(), Java as HttpClient.getApi().
 */
object HttpClient {
    @get:JvmName("apiInstance")
    val api: HttpService by lazy {
        Retrofit.Builder()
            .baseUrl(Const.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(HttpService::class.java)
    }

    @JvmStatic
    fun getApi(): HttpService = api
}
