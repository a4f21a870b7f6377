/*
 * Maintenance settings; only enabled == 1 counts as active, so 2 does not.
 */
package com.galrebex

data class MaintenanceInfo(
    val enabled: Int = 0,
    val message: String? = null,
    val image: String? = null,
    val download_url: String? = null
) {
    fun isActive(): Boolean = enabled == 1
}
