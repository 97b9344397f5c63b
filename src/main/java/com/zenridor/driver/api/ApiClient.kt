package com.zenridor.driver.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

object ApiClient {

    private var currentBaseUrl: String? = null
    private var retrofit: Retrofit? = null

    fun getService(companyCode: String): ApiService {
        // The company code becomes the subdomain, so each company gets its own host.
        // The "zenridor.api.url" system property (a format with %s for the company code) points
        // it elsewhere, e.g. at a local server.
        val baseUrl = System.getProperty("zenridor.api.url")?.format(companyCode)
            ?: "https://$companyCode.optrixtms.com/"
        // Rebuild only when the company code changes; otherwise the client and its connection pool
        // are reused.
        if (baseUrl != currentBaseUrl || retrofit == null) {
            retrofit = buildRetrofit(baseUrl)
            currentBaseUrl = baseUrl
        }
        return retrofit!!.create(ApiService::class.java)
    }

    private fun buildRetrofit(baseUrl: String): Retrofit {
        val logger = HttpLoggingInterceptor().apply {
            // Level NONE means the interceptor logs nothing.
            level = HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logger)
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
