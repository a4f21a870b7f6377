package com.galrebex

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3, relative to https://api.themoviedb.org/3/. The key is the first argument everywhere
 * except getImages, whose path parts come first, as its callers pass them.
 */
interface TmdbApiService {
    @GET("search/multi")
    fun searchMulti(@Query("api_key") apiKey: String, @Query("query") query: String): Call<TmdbResponse>

    @GET("search/movie")
    fun searchMovie(@Query("api_key") apiKey: String, @Query("query") query: String): Call<TmdbResponse>

    @GET("search/tv")
    fun searchTv(@Query("api_key") apiKey: String, @Query("query") query: String): Call<TmdbResponse>

    /**
     * type is "movie" or "tv"; the answer's logos[] carry the title logos.
     */
    @GET("{type}/{id}/images")
    fun getImages(@Path("type") type: String, @Path("id") id: Int, @Query("api_key") apiKey: String): Call<TmdbImagesResponse>

    @GET("trending/movie/week")
    fun getTrendingMovies(@Query("api_key") apiKey: String): Call<TmdbResponse>

    @GET("trending/tv/week")
    fun getTrendingSeries(@Query("api_key") apiKey: String): Call<TmdbResponse>

    /**
     * Movies and series together, as the login backdrop wants a mix.
     */
    @GET("trending/all/week")
    fun getTrendingWeek(@Query("api_key") apiKey: String): Call<TmdbResponse>
}
