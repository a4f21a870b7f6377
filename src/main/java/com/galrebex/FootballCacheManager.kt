/*
 * Fetches three football endpoints in sequence with one OkHttp client and stores each non-blank
 * body in the database football cache under a fixed key. Each fetch runs in its own runCatching,
 * so an error or timeout on one keeps its previous cached value and still lets the next fetch run.
 * The classification body is stored under two keys.
 */
package com.galrebex

import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Preloads JSON from the football API into the local database.
 */
object FootballCacheManager {
    /**
     * The call timeout caps each whole request at 15 seconds, even when connect and read each stay
     * within their own limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    private const val PATH_TODAY = "/jogos-hoje?limit=120"
    private const val PATH_TOMORROW = "/jogos-amanha?limit=120"
    private const val PATH_TABLE = "/classification/brasileirao"

    suspend fun preload(context: Context) {
        val db = AppStateDatabase.get(context)
        runCatching {
            val json = fetchJson(context, PATH_TODAY)
            if (json.isNotBlank()) db.putFootballCache("today", json)
        }
        runCatching {
            val json = fetchJson(context, PATH_TOMORROW)
            if (json.isNotBlank()) db.putFootballCache("tomorrow", json)
        }
        runCatching {
            val json = fetchJson(context, PATH_TABLE)
            if (json.isNotBlank()) {
                db.putFootballCache("table", json)
                db.putFootballCache("table_brasileirao", json)
            }
        }
    }

    /**
     * Returns an empty string for a status that is not a success, which preload treats as nothing
     * to store. Network errors are thrown to the caller, and use closes the response.
     */
    private fun fetchJson(context: Context, path: String): String {
        val req = FutebolApiConfig.request(context, path)
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return ""
            return res.body?.string().orEmpty()
        }
    }
}
