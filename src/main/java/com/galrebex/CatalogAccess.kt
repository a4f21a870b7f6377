/*
 * Holds catalog server access and refresh settings, using Int flags where 1 means on.
 */
package com.galrebex

data class CatalogAccess(
    val enabled: Int = 0,
    val dns: String? = null,
    val username: String? = null,
    val password: String? = null,
    val movies: Int = 0,
    val series: Int = 0,
    val updated_at: String? = null,
    val updated_at_ts: Long = 0,
    val revision: String? = null,
    val auto_refresh: Int = 1,
    val refresh_hours: Int = 24,
    val is_stale: Int = 0,
    val next_refresh_at: String? = null
) {
    fun isConfigured(): Boolean = enabled == 1 && !dns.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()
    fun autoRefreshEnabled(): Boolean = auto_refresh == 1
    /**
     * Clamps the value to between one hour and one week, so 0 becomes 1 and 500 becomes 168.
     */
    fun refreshHoursSafe(): Int = refresh_hours.coerceIn(1, 168)
}
