/*
 * Each invoke() builds a new OkHttpClient with 8 s to connect, 12 s per read and 15 s for the
 * whole call, retrying on connection failure.
 */
package com.galrebex

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal class FutebolHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
