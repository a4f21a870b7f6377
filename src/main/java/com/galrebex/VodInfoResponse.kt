/*
 * Gson wrapper pairing a VOD item's info block with its movie_data block; either may be null.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo?,
    @SerializedName("movie_data") val movieData: MovieData?
)
