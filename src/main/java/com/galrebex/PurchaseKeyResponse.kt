/*
 * Holds a purchase-key reply, and resolvedKey returns purchase_key or else key, skipping blank
 * values.
 */
package com.galrebex

data class PurchaseKeyResponse(
    val success: Boolean? = null,
    val purchase_key: String? = null,
    val key: String? = null,
    val status: String? = null,
    val message: String? = null,
) {
    fun resolvedKey(): String? = purchase_key?.takeIf { it.isNotBlank() } ?: key?.takeIf { it.isNotBlank() }
}
