/*
 * Gson-mapped series detail payload: one info block plus episode lists keyed by string.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class SeriesInfoResponse(
    @SerializedName("info")     val info: SeriesInfo?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)
