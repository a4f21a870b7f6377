/*
 * Holds a success flag, a duplicate flag, an optional message and request, defaulting to false or
 * null.
 */
package com.galrebex

data class ContentRequestMutationResponse(
    val success: Boolean = false,
    val duplicate: Boolean = false,
    val message: String? = null,
    val request: ContentRequestItem? = null
)
