/*
 * Picks the first candidate that resolves against the server to an absolute http or https URL with
 * a host and no user info; blank or unparseable candidates are skipped, and null means none
 * qualified.
 */
package com.galrebex

import java.net.URI

object XuiDetailBackdrop {
    fun resolve(server: String, vararg candidates: String?): String? {
        for (c in candidates) {
            val trimmed = c?.trim().orEmpty()
            if (trimmed.isBlank()) continue
            val resolved = try {
                val base = URI(server.trim().trimEnd('/') + "/")
                val uri = base.resolve(trimmed)
                when {
                    uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true) ->
                        if (uri.host.isNullOrBlank() || uri.userInfo != null) null else uri.toASCIIString()
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
            if (!resolved.isNullOrBlank()) return resolved
        }
        return null
    }
}
