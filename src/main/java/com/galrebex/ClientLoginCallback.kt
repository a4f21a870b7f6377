/*
 * Retrofit callback that reduces a client login call to one nullable result. It passes the body
 * for a successful response, and null for an error status or a transport failure.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ClientLoginCallback(
    private val callback: (ClientLoginResponse?) -> Unit,
) : Callback<ClientLoginResponse> {
    override fun onResponse(
        call: Call<ClientLoginResponse>,
        response: Response<ClientLoginResponse>,
    ) {
        callback(if (response.isSuccessful) response.body() else null)
    }

    override fun onFailure(call: Call<ClientLoginResponse>, t: Throwable) {
        callback(null)
    }
}
