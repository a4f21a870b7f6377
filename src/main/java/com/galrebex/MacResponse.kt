/*
 * Models a reply with an active flag, a message, optional credentials, a dns value and a profile
 * limit whose constructor default is 1.
 */
package com.galrebex

import com.google.gson.annotations.SerializedName

data class MacResponse(
    val active: Boolean,
    val message: String?,
    val username: String?,
    val password: String?,
    val dns: String?,
    @SerializedName("profile_limit") val profileLimit: Int = 1
)
