/*
 * Resolves the panel base URL and API token from hex fields of the bundled "app.json" asset and
 * caches the results in volatile fields. panelUrl goes through rawPanelHex, which reads the asset
 * and, when the hex differs from the cache, rewrites the cached hex and URL together under the
 * object's lock. URLs are decoded and normalized to end with "/". apiToken uses
 * RuntimeMaterial.primary() when the asset token is blank. reload clears every cache and then
 * fills the panel caches again, and the developer check compares the SHA-256 of the asset's "dev"
 * field with a stored hash.
 */
package com.galrebex

import android.content.Context
import org.json.JSONObject

object PanelRuntimeConfig {
    private const val ASSET_FILE = "app.json"

    private const val FALLBACK_PANEL_HEX = ""
    private const val FALLBACK_TOKEN_HEX = ""
    @Volatile private var cachedPanelUrl: String? = null
    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedPanelHex: String? = null
    @Volatile private var cachedTokenHex: String? = null

    fun panelUrl(context: Context): String {
        val hex = rawPanelHex(context)
        // The hex is decoded on every call, so a cache hit only skips the locked write and not the
        // decoding work.
        val decoded = normalizePanelUrl(decodeHex(hex))
        cachedPanelUrl?.let { url ->
            if (url.isNotBlank() && url == decoded) return url
        }
        synchronized(this) {
            cachedPanelUrl = decoded
        }
        return decoded
    }

    fun apiToken(context: Context): String {
        // Once the token is non-blank it is returned as is, and the asset is read again only after
        // reload clears it.
        cachedToken?.takeIf { it.isNotBlank() }?.let { return it }
        val decoded = decodeHex(readHexFromAsset(context, "app_token_hex", FALLBACK_TOKEN_HEX))
            .trim().ifBlank { RuntimeMaterial.primary() }
        cachedToken = decoded
        return decoded
    }

    fun rawPanelHex(context: Context? = null): String {
        // Without a context it can only return the cached hex, which is empty until a call with a
        // context has stored one.
        if (context == null) return cachedPanelHex.orEmpty()
        val hex = readHexFromAsset(context, "panel_url_hex", FALLBACK_PANEL_HEX)
        cachedPanelHex?.let { cached ->
            if (cached.isNotBlank() && cached == hex) return cached
        }
        synchronized(this) {
            cachedPanelHex = hex
            // The URL cache is rebuilt from the same hex, so the two caches cannot drift apart.
            cachedPanelUrl = normalizePanelUrl(decodeHex(hex))
        }
        return hex
    }

    fun rawTokenHex(context: Context? = null): String {
        // This ignores the context and the asset and writes each byte as two lowercase hex digits,
        // so "A" becomes "41".
        return RuntimeMaterial.primary().toByteArray(Charsets.UTF_8)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            .also { cachedTokenHex = it }
    }

    fun reload(context: Context) {
        synchronized(this) {
            cachedPanelUrl = null
            cachedToken = null
            cachedPanelHex = null
            cachedTokenHex = null
            // This runs while the lock is held, and rawPanelHex enters synchronized(this) again,
            // which a JVM monitor allows for the same thread.
            rawPanelHex(context); rawTokenHex(context)
        }
    }

    fun hasValidDeveloperSignature(context: Context): Boolean {
        val actual = readStringFromAsset(context, "dev").trim()
        // A missing or blank "dev" field fails here without any hashing.
        if (actual.isBlank()) return false
        return SecurityUtils.constantTimeEquals(SecurityUtils.sha256(actual), expectedDeveloperHash())
    }

    private fun readHexFromAsset(context: Context, key: String, fallback: String): String {
        return try {
            val json = context.applicationContext.assets.open(ASSET_FILE)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val value = JSONObject(json).optString(key, fallback).trim().ifBlank { fallback }
            // Non-hex characters are removed. Fewer than 16 hex digits, or any read or parse
            // exception, gives the fallback.
            val clean = value.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            if (clean.length >= 16) clean else fallback
        } catch (_: Exception) {
            fallback
        }
    }

    private fun readStringFromAsset(context: Context, key: String): String {
        return try {
            val json = context.applicationContext.assets.open(ASSET_FILE)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(json).optString(key, "")
        } catch (_: Exception) { "" }
    }

    private fun expectedDeveloperHash(): String {
        val encoded = intArrayOf(109,63,99,99,105,107,105,105,105,63,62,109,60,110,104,108,104,62,98,98,107,62,63,104,110,59,60,63,107,104,111,62,110,110,105,57,104,108,107,105,104,56,60,109,56,107,109,106,63,56,111,109,98,109,108,111,111,107,111,104,104,111,111,111)
        val key = 90
        // Each int is XORed with the key to produce one character of the expected hash.
        return buildString(encoded.size) { encoded.forEach { append((it xor key).toChar()) } }
    }

    private fun decodeHex(value: String): String {
        val clean = value.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        val out = StringBuilder(clean.length / 2)
        var i = 0
        // Pairs are read left to right, and a trailing odd digit is dropped. Each byte becomes one
        // char without UTF-8 decoding, so "6874" gives "ht".
        while (i + 1 < clean.length) {
            out.append(clean.substring(i, i + 2).toInt(16).toChar())
            i += 2
        }
        return out.toString()
    }

    private fun normalizePanelUrl(value: String): String {
        val clean = value.trim()
        // Blank input decodes FALLBACK_PANEL_HEX instead and applies the same trailing-slash rule.
        if (clean.isBlank()) return decodeHex(FALLBACK_PANEL_HEX).trim().let { if (it.endsWith("/")) it else "$it/" }
        return if (clean.endsWith("/")) clean else "$clean/"
    }
}
