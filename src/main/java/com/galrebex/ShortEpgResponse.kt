/*
 * Gson maps the JSON field epg_listings to a nullable list of EpgListing entries.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class ShortEpgResponse(
    @SerializedName("epg_listings") val epgListings: List<EpgListing>?
)
