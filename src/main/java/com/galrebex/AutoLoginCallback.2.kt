package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class AutoLoginCallback(
    private val callback: (AutoLoginResponse?) -> Unit,
) : Callback<AutoLoginResponse> {
    override fun onResponse(call: Call<AutoLoginResponse>, response: Response<AutoLoginResponse>) {
        // Unsuccessful responses and transport failures both arrive as null, so the caller cannot
        // tell them apart.
        callback(if (response.isSuccessful) response.body() else null)
    }

    override fun onFailure(call: Call<AutoLoginResponse>, t: Throwable) {
        callback(null)
    }
}
