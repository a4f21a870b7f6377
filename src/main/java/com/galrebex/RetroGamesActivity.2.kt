package com.galrebex

import java.text.Normalizer

import kotlin.text.Regex

fun String.retroPlatformKey(): String? {
    // Lowercases, strips accents via NFD and turns each run of non-alphanumerics into one space,
    // so "PlayStation-1" becomes "playstation 1".
    val value = trim().lowercase()
        .let { raw -> Normalizer.normalize(raw, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "") }
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
    return when {
        value in setOf(
            "ps1", "psx", "ps 1", "playstation", "playstation 1",
            "sony playstation", "sony playstation 1"
        ) -> "ps1"
        // Token boundaries make "snes" match only as a whole word, not inside another word.
        value.contains("super nintendo") || Regex("(^| )snes( |$)").containsMatchIn(value) -> "snes"
        // Game Boy and Game Boy Color names also map to "gba".
        value.contains("game boy advance") ||
            value.contains("game boy color") ||
            value in setOf(
                "gameboy advance", "gameboy color", "game boy", "gameboy",
                "game boy colour"
            ) ||
            Regex("(^| )(gba|gbc|gb)( |$)").containsMatchIn(value) -> "gba"
        value.contains("mega drive") || value.contains("megadrive") || value.contains("genesis") -> "megadrive"
        else -> null
    }
}

fun String.isSupportedRetroPlatform(): Boolean = retroPlatformKey() != null
