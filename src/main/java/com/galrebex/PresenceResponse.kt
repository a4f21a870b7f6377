package com.galrebex

/**
 * Answer to presence_ping. PresenceCallback ignores it; the fields only let Gson parse the reply.
 */
data class PresenceResponse(
    val success: Boolean = false,
    val message: String? = null
)
