/*
 * Retrofit callback for presence calls that ignores both the response and any failure.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class PresenceCallback : Callback<PresenceResponse> {
    override fun onResponse(call: Call<PresenceResponse>, response: Response<PresenceResponse>) {}

    override fun onFailure(call: Call<PresenceResponse>, t: Throwable) {}
}
