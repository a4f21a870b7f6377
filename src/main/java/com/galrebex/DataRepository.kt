package com.galrebex

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's single source of panel and catalog data: the panel calls (config, logins, trial) and
 * the IPTV catalog (categories, movies, series, live channels) with its disk cache.
 */
class DataRepository(private val context: Context) {
    val TAG = "DataRepository"

    // ---------------------------------------------------------------- panel

    /** Built per call: the panel URL is an app setting that may change (PanelRuntimeConfig). */
    private fun panelApi(): PanelApiService = Retrofit.Builder()
        .baseUrl(PanelRuntimeConfig.panelUrl(context))
        .client(UnitVApp.instance.networkManager.apiOkHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PanelApiService::class.java)

    /** Applies the config to DataHolder before calling back, so callers read it from there. */
    fun getPanelConfig(mac: String = "", callback: (ConfigResponse?) -> Unit) {
        panelApi().getConfig(mac = mac).enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>, response: Response<ConfigResponse>) {
                val body = response.body()?.takeIf { response.isSuccessful }
                if (body != null) {
                    DataHolder.applyConfig(body)
                    BrandingAssetCache.saveCurrent(context)
                }
                callback(body)
            }

            override fun onFailure(call: Call<ConfigResponse>, t: Throwable) {
                Log.w(TAG, "get_config failed: ${t.message}")
                callback(null)
            }
        })
    }

    // ---------------------------------------------------------------- catalog
}
