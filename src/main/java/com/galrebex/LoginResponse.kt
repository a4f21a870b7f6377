/*
 * Pairs user info and server info from a login reply, and either may be null.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
