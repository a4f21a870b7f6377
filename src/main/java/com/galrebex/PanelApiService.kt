/*
 * Retrofit declarations for requests that all go to api.php, with an action parameter choosing the
 * operation and the device mac identifying the caller. Each method returns a Call that is not run
 * until the caller executes or enqueues it. GET methods send their values as query parameters, and
 * POST methods send them as form-encoded body fields.
 */
package com.galrebex

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PanelApiService {
    /**
     * The action defaults to the right value, so callers normally pass only mac.
     */
    @GET("api.php")
    fun checkMac(
        @Query("action") action: String = "check_mac",
        @Query("mac") mac: String
    ): Call<MacResponse>

    /**
     * The username and password travel in the form body rather than the URL query string.
     */
    @POST("api.php")
    @FormUrlEncoded
    fun clientLogin(
        @Field("action") action: String = "client_login",
        @Field("mac") mac: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<ClientLoginResponse>

    @GET("api.php")
    fun clientAutoLogin(
        @Query("action") action: String = "client_auto_login",
        @Query("mac") mac: String
    ): Call<AutoLoginResponse>

    @POST("api.php")
    @FormUrlEncoded
    fun requestTrial(
        @Field("action") action: String = "trial_request",
        @Field("mac") mac: String
    ): Call<AutoLoginResponse>

    /**
     * mac defaults to an empty string, so a call with no mac still sends the parameter with an
     * empty value.
     */
    @GET("api.php")
    fun getConfig(
        @Query("action") action: String = "get_config",
        @Query("mac") mac: String = ""
    ): Call<ConfigResponse>

    @GET("api.php")
    fun getTabsVisibility(
        @Query("action") action: String = "get_tabs_visibility",
        @Query("mac") mac: String = ""
    ): Call<TabsVisibilityResponse>

    @GET("api.php")
    fun getPurchaseKey(
        @Query("action") action: String = "get_purchase_key",
        @Query("mac") mac: String = ""
    ): Call<PurchaseKeyResponse>

    @GET("api.php")
    fun getContentRequests(
        @Query("action") action: String = "content_request_list",
        @Query("mac") mac: String
    ): Call<ContentRequestsResponse>

    /**
     * Only mac, tmdbId, mediaType and title are required, and the other fields default to empty
     * strings or 0.0.
     */
    @POST("api.php")
    @FormUrlEncoded
    fun createContentRequest(
        @Field("action") action: String = "content_request_create",
        @Field("mac") mac: String,
        @Field("tmdb_id") tmdbId: Int,
        @Field("media_type") mediaType: String,
        @Field("title") title: String,
        @Field("poster_path") posterPath: String = "",
        @Field("backdrop_path") backdropPath: String = "",
        @Field("release_date") releaseDate: String = "",
        @Field("overview") overview: String = "",
        @Field("vote_average") voteAverage: Double = 0.0
    ): Call<ContentRequestMutationResponse>

    /**
     * Reports the title and type of content for the given mac.
     */
    @POST("api.php")
    @FormUrlEncoded
    fun presencePing(
        @Field("action") action: String = "presence_ping",
        @Field("mac") mac: String,
        @Field("content_title") contentTitle: String,
        @Field("content_type") contentType: String
    ): Call<PresenceResponse>
}
