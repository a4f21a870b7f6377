/*
 * Gson-mapped server entry: a URL and an optional xui flag.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    @SerializedName("url")  val url: String?,
    @SerializedName("xui")  val xui: Boolean? = null
)
