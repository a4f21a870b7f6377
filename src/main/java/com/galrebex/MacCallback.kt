/*
 * Adapts a Retrofit callback to a lambda that receives the MAC response body or null.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MacCallback(private val callback: (MacResponse?) -> Unit) : Callback<MacResponse> {
    override fun onResponse(call: Call<MacResponse>, response: Response<MacResponse>) {
        // There is no isSuccessful check, but Retrofit's body() is null for error statuses, so
        // those also give null.
        callback(response.body())
    }

    override fun onFailure(call: Call<MacResponse>, t: Throwable) {
        callback(null)
    }
}
