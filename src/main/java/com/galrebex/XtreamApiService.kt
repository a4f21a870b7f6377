/*
 * Declares the Retrofit calls to the Xtream player API: each method sends a GET of player_api.php
 * with username and password as query parameters, and its default action value picks the list or
 * detail that comes back. The suspend variants return a Response for coroutine callers that check
 * the status themselves. The Call variants are left to the caller to enqueue or execute. The
 * category_id, vod_id, series_id, stream_id and limit parameters narrow what is asked for.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Xtream player API: every call is a GET of player_api.php with the catalog account's username and
 * password, and the action value selects the list. A null category_id is left out of the query, so
 * the same method serves the global list and a single category.
 */
interface XtreamApiService {
    /**
     * Only the default action makes this a category request; passing another action string sends
     * that action, but the body is still parsed as a list of Category.
     */
    @GET("player_api.php")
    suspend fun getVodCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getSeriesCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_categories"
    ): Response<List<Category>>

    @GET("player_api.php")
    suspend fun getLiveCategoriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_categories"
    ): Response<List<Category>>

    /**
     * Being suspend and Response-typed, an HTTP error status does not throw, so callers must check
     * isSuccessful before reading body().
     */
    @GET("player_api.php")
    suspend fun getVodStreamsSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams",
        @Query("category_id") categoryId: String? = null
    ): Response<List<VodStream>>

    @GET("player_api.php")
    suspend fun getSeriesSuspend(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Response<List<SeriesStream>>

    /**
     * Same query as getVodStreamsSuspend, returned as a Call for callback or blocking use.
     */
    @GET("player_api.php")
    fun getVodStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_streams",
        @Query("category_id") categoryId: String? = null
    ): Call<List<VodStream>>

    @GET("player_api.php")
    fun getSeries(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series",
        @Query("category_id") categoryId: String? = null
    ): Call<List<SeriesStream>>

    @GET("player_api.php")
    fun getLiveStreams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_live_streams",
        @Query("category_id") categoryId: String? = null
    ): Call<List<LiveStream>>

    /**
     * vodId has no default and comes after the defaulted action, so a caller either names it or
     * passes the action explicitly, as the tests do with "get_vod_info".
     */
    @GET("player_api.php")
    fun getVodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_vod_info",
        @Query("vod_id") vodId: Int
    ): Call<VodInfoResponse>

    @GET("player_api.php")
    fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_series_info",
        @Query("series_id") seriesId: Int
    ): Call<SeriesInfoResponse>

    /**
     * streamId picks the live channel whose short guide is returned, and limit caps how many
     * entries are asked for.
     */
    @GET("player_api.php")
    fun getShortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String = "get_short_epg",
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int? = null
    ): Call<ShortEpgResponse>
}
