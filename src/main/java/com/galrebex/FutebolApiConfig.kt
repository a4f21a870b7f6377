/*
 * Builds authenticated JSON requests against a fixed base URL. The token is loaded from bundled
 * assets on first use, decoded, held in a volatile field and reused by every later request().
 */
package com.galrebex

import android.content.Context

import okhttp3.Request

object FutebolApiConfig {
    private const val BASE_URL = "https://sports-api.example"

    @Volatile
    private var cachedToken: String? = null

    private val RUNTIME_PARTS = arrayOf(
        "system/runtime/locale.dat",
        "system/runtime/index.dat",
        "system/runtime/schema.dat",
    )

    // The token is stored hex-encoded, split across several asset files.
    fun token(context: Context): String {
        // This lock-free check is repeated inside synchronized so that two threads cannot both
        // read the assets.
        cachedToken
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        synchronized(this) {
            cachedToken
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }

            // Each file's text is cut down to hex digits before joining, so stray characters
            // vanish, and the order of RUNTIME_PARTS sets the order of the pieces.
            val joined = RUNTIME_PARTS.joinToString("") { assetPath ->
                context.applicationContext.assets
                    .open(assetPath)
                    .bufferedReader()
                    .use { it.readText() }
                    .filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            }

            val resolved = decodeHex(joined)
            if (resolved.isBlank()) {
                throw IllegalStateException("Configuração interna da API de futebol indisponível.")
            }

            cachedToken = resolved
            return resolved
        }
    }

    private fun decodeHex(value: String): String {
        val clean = value.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        // An odd digit count, such as five, cannot form whole pairs and throws
        // IllegalArgumentException.
        require(clean.length % 2 == 0) { "Configuração interna inválida." }

        val out = StringBuilder(clean.length / 2)
        var index = 0
        while (index < clean.length) {
            val pair = clean.substring(index, index + 2)
            // Each pair becomes one char code from 0 to 255; for example, "ff" gives 255.
            out.append(pair.toInt(16).toChar())
            index += 2
        }
        return out.toString()
    }

    fun url(path: String): String {
        // "games" and "/games" both produce the base URL followed by "/games".
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return BASE_URL + cleanPath
    }

    fun request(context: Context, path: String): Request {
        val token = token(context)
        return Request.Builder()
            .url(url(path))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("X-API-Token", token)
            .build()
    }
}
