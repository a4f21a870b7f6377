/*
 * Retrofit callback that reduces a login call to a nullable body. Error statuses also give null,
 * because Retrofit's body() is null for them, and transport failures give null.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private class LoginCallback(
    private val callback: (LoginResponse?) -> Unit,
) : Callback<LoginResponse> {
    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
        callback(response.body())
    }

    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
        callback(null)
    }
}
