/*
 * Adapts a Retrofit callback to a single lambda that receives the parsed auto-login response or
 * null.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AutoLoginCallback(
    private val callback: (AutoLoginResponse?) -> Unit,
) : Callback<AutoLoginResponse> {
    override fun onResponse(call: Call<AutoLoginResponse>, response: Response<AutoLoginResponse>) {
        // An error HTTP status is passed on as null even if it has a body, just like a network
        // failure.
        callback(if (response.isSuccessful) response.body() else null)
    }

    override fun onFailure(call: Call<AutoLoginResponse>, t: Throwable) {
        callback(null)
    }
}
