package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Retrofit callback that passes the short EPG body, or null on failure, to [callback]. */
internal class ShortEpgCallback(
    private val callback: (ShortEpgResponse?) -> Unit
) : Callback<ShortEpgResponse> {
    override fun onResponse(call: Call<ShortEpgResponse>, response: Response<ShortEpgResponse>) {
        // Retrofit gives a null body for non-2xx replies, so HTTP errors also reach callback as
        // null.
        callback(response.body())
    }

    override fun onFailure(call: Call<ShortEpgResponse>, t: Throwable) {
        callback(null)
    }
}
