package com.galrebex

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The shared HTTP clients. Streams get their own client: long reads, no cache, redirects followed,
 * so a slow stream never holds the API client's connections.
 */
class NetworkManager(context: Context) {
    val apiOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .cache(Cache(File(context.cacheDir, "http"), 20L * 1024 * 1024))
        .build()

    val streamingOkHttpClient: OkHttpClient = apiOkHttpClient.newBuilder()
        .cache(null)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
}
