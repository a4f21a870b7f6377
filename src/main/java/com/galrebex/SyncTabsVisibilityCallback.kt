/*
 * Turns a Retrofit tabs-visibility response into a plain callback, storing a successful result in
 * DataHolder.tabsVisibility before passing it on. HTTP errors, empty bodies and failures all pass
 * null and leave the stored value untouched.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncTabsVisibilityCallback(
    private val callback: (TabsVisibility?) -> Unit
) : Callback<TabsVisibilityResponse> {
    override fun onResponse(call: Call<TabsVisibilityResponse>, response: Response<TabsVisibilityResponse>) {
        val tabs = if (response.isSuccessful) response.body()?.tabs_visibility else null
        tabs?.let { DataHolder.tabsVisibility = it }
        callback(tabs)
    }
    
    override fun onFailure(call: Call<TabsVisibilityResponse>, t: Throwable) {
        callback(null)
    }
}
