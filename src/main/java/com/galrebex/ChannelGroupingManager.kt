/*
 * Groups live streams whose names differ only by quality, codec, frame-rate, audio or language
 * tags, and picks one variant to stand for each group. Each name is stripped of those tags and
 * reduced to lowercase letters and digits to form a key, and streams sharing a key become one
 * ChannelGroup. Variants are sorted lowest quality first, then by codec rank, then by normalized
 * name. The representative follows the preferred quality stored in SharedPreferences, and both
 * settings are read again on every call.
 */
package com.galrebex

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer

object ChannelGroupingManager {
    private const val PREFS_NAME = "CHANNEL_GROUPING_PREFS"
    private const val KEY_PREFERRED_QUALITY = "preferred_quality"
    private const val KEY_GROUPING_ENABLED = "grouping_enabled"

    enum class Quality(val label: String) {
        SD("SD"),
        HD("HD"),
        FHD("FHD"),
        AUTO("AUTO");

        companion object {
            /**
             * Matching ignores case, and any unrecognized string falls back to SD.
             */
            fun fromString(s: String): Quality = entries.firstOrNull { it.label.equals(s, true) } ?: SD
        }
    }

    /**
     * variants holds the sorted, de-duplicated streams, and representative is always one of them.
     */
    data class ChannelGroup(
        val baseName: String,
        val variants: List<LiveStream>,
        val representative: LiveStream,
    )

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Grouping is on until it is explicitly turned off.
     */
    fun isGroupingEnabled(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_GROUPING_ENABLED, true)

    fun setGroupingEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_GROUPING_ENABLED, enabled).apply()
    }

    fun getPreferredQuality(context: Context): Quality =
        Quality.fromString(getPrefs(context).getString(KEY_PREFERRED_QUALITY, Quality.SD.label) ?: Quality.SD.label)

    fun setPreferredQuality(context: Context, quality: Quality) {
        getPrefs(context).edit().putString(KEY_PREFERRED_QUALITY, quality.label).apply()
    }

    /**
     * Tags that describe the same resolution share a rank, so FHD, FULLHD and FULL HD sort
     * together.
     */
    private val QUALITY_PRIORITY = mapOf(
        "AUTO" to 0,
        "LOW" to 0,
        "SD" to 1,
        "HD" to 2,
        "FHD" to 3,
        "FULLHD" to 3,
        "FULL HD" to 3,
        "2K" to 4,
        "UHD" to 5,
        "4K" to 5,
        "8K" to 6
    )

    private val CODEC_PRIORITY = mapOf(
        "H264" to 1,
        "H265" to 2
    )

    /**
     * The first matching pattern wins, and patterns run from highest to lowest resolution, so
     * "Canal HD 4K" yields 4K. ULTRA HD is tested before plain HD so that it maps to 4K. Word
     * boundaries stop "FHD" from matching the HD rule.
     */
    fun extractQuality(name: String): String? {
        // Accents are removed and the text is uppercased, so the patterns only need uppercase
        // forms.
        val n = normalizeUpper(name)
        return when {
            n.contains(Regex("\\b8\\s*K\\b")) -> "8K"
            n.contains(Regex("\\b4\\s*K\\b")) -> "4K"
            n.contains(Regex("\\bUHD\\b")) -> "4K"
            n.contains(Regex("\\bULTRA\\s*HD\\b")) -> "4K"
            n.contains(Regex("\\b2160\\s*P\\b")) -> "4K"
            n.contains(Regex("\\b1440\\s*P\\b")) -> "2K"
            n.contains(Regex("\\bFULL\\s*HD\\b")) -> "FHD"
            n.contains(Regex("\\bFULLHD\\b")) -> "FHD"
            n.contains(Regex("\\bF\\s*HD\\b")) -> "FHD"
            n.contains(Regex("\\bFHD\\b")) -> "FHD"
            n.contains(Regex("\\b1080\\s*P\\b")) -> "FHD"
            n.contains(Regex("\\bHD\\b")) -> "HD"
            n.contains(Regex("\\b720\\s*P\\b")) -> "HD"
            n.contains(Regex("\\bSD\\b")) -> "SD"
            n.contains(Regex("\\b576\\s*P\\b")) -> "SD"
            n.contains(Regex("\\b480\\s*P\\b")) -> "SD"
            n.contains(Regex("\\b360\\s*P\\b")) -> "SD"
            n.contains(Regex("\\bLOW\\b")) -> "SD"
            n.contains(Regex("\\bAUTO\\b")) -> "AUTO"
            else -> null
        }
    }

    fun extractCodec(name: String): String? {
        val n = normalizeUpper(name)
        return when {
            // All H265 spellings are tested before the H264 ones, so a name tagged with both
            // codecs counts as H265.
            n.contains(Regex("\\bH\\s*\\.\\s*265\\b")) -> "H265"
            n.contains(Regex("\\bH\\s*265\\b")) -> "H265"
            n.contains(Regex("\\bH265\\b")) -> "H265"
            n.contains(Regex("\\bHEVC\\b")) -> "H265"
            n.contains(Regex("\\bX265\\b")) -> "H265"
            n.contains(Regex("\\bH\\s*\\.\\s*264\\b")) -> "H264"
            n.contains(Regex("\\bH\\s*264\\b")) -> "H264"
            n.contains(Regex("\\bH264\\b")) -> "H264"
            n.contains(Regex("\\bX264\\b")) -> "H264"
            else -> null
        }
    }

    // Strips quality, codec and language tags so variants of one channel share a name
    fun extractBaseName(name: String): String {
        var base = name
        val removePatterns = listOf(
            "(?i)\\bFULL\\s*HD\\b",
            "(?i)\\bFULLHD\\b",
            "(?i)\\bF\\s*HD\\b",
            "(?i)\\bFHD\\b",
            "(?i)\\bHDTV\\b",
            "(?i)\\bHD\\b",
            "(?i)\\bSD\\b",
            "(?i)\\bLOW\\b",
            "(?i)\\bAUTO\\b",
            "(?i)\\bUHD\\b",
            "(?i)\\bULTRA\\s*HD\\b",
            "(?i)\\b4\\s*K\\b",
            "(?i)\\b2\\s*K\\b",
            "(?i)\\b8\\s*K\\b",
            "(?i)\\b2160\\s*P\\b",
            "(?i)\\b1440\\s*P\\b",
            "(?i)\\b1080\\s*P\\b",
            "(?i)\\b720\\s*P\\b",
            "(?i)\\b576\\s*P\\b",
            "(?i)\\b480\\s*P\\b",
            "(?i)\\b360\\s*P\\b",
            "(?i)\\b60\\s*FPS\\b",
            "(?i)\\b50\\s*FPS\\b",
            "(?i)\\b30\\s*FPS\\b",
            "(?i)\\bH\\s*\\.\\s*265\\b",
            "(?i)\\bH\\s*265\\b",
            "(?i)\\bH265\\b",
            "(?i)\\bHEVC\\b",
            "(?i)\\bX265\\b",
            "(?i)\\bH\\s*\\.\\s*264\\b",
            "(?i)\\bH\\s*264\\b",
            "(?i)\\bH264\\b",
            "(?i)\\bX264\\b",
            "(?i)\\bMPEG\\s*4\\b",
            "(?i)\\bMPEG4\\b",
            "(?i)\\bAAC\\b",
            "(?i)\\bDOLBY\\b",
            "(?i)\\b5\\.1\\b"
        )

        // Each tag is replaced with a space rather than deleted, so the words around it stay
        // apart. FULL HD is removed before HD so that "FULL" is not left behind.
        removePatterns.forEach { pattern ->
            base = base.replace(Regex(pattern), " ")
        }

        // A language prefix is removed only when a dash, pipe or colon follows it. For example,
        // "BR: Globo HD" becomes "Globo".
        base = base.replace(Regex("(?i)^\\s*(BR|BRA|BRASIL|PT|PTBR|PT-BR|LAT|LATINO|LEG|DUB)\\s*[-|:]\\s*"), "")
        base = base.replace(Regex("(?i)\\s*[-|:]\\s*(BR|BRA|BRASIL|PT|PTBR|PT-BR|LAT|LATINO|LEG|DUB)\\s*$"), "")
        base = base.replace(Regex("[\\[\\]()]"), " ")
        base = base.replace(Regex("[-_|:]+"), " ")
        base = base.replace(Regex("\\s+"), " ").trim()

        // If stripping leaves nothing, as with a name that is just "HD", the trimmed original name
        // is returned instead.
        return base.ifBlank { name.trim() }
    }

    fun groupChannels(channels: List<LiveStream>, context: Context): List<ChannelGroup> {
        if (!isGroupingEnabled(context)) {
            // With grouping off, each stream forms its own group under its raw name.
            return channels.map { ChannelGroup(it.name, listOf(it), it) }
        }

        val preferredQuality = getPreferredQuality(context)
        val grouped = mutableMapOf<String, MutableList<LiveStream>>()

        channels.forEach { channel ->
            val base = getChannelKey(channel.name)
            grouped.getOrPut(base) { mutableListOf() }.add(channel)
        }

        return grouped.values.map { variants ->
            val uniqueVariants = variants.distinctBy { it.streamId }
            val sortedVariants = uniqueVariants.sortedWith(
                compareBy<LiveStream> { qualityPriority(extractQuality(it.name)) }
                    .thenBy { codecPriority(extractCodec(it.name)) }
                    .thenBy { normalizeSortName(it.name) }
            )

            val representative = findPreferredVariant(sortedVariants, preferredQuality)
            // The display name comes from the representative, not from the key, so it keeps its
            // case and accents.
            val baseName = extractBaseName(representative.name).ifBlank { representative.name }
            ChannelGroup(baseName, sortedVariants, representative)
        }.sortedWith(compareBy { normalizeSortName(it.baseName) })
    }

    /**
     * Because the input is already sorted, firstOrNull returns the lowest-ranked codec among exact
     * matches.
     */
    private fun findPreferredVariant(variants: List<LiveStream>, preferred: Quality): LiveStream {
        if (variants.size == 1) return variants[0]

        // A preference of AUTO matches only names that carry the AUTO tag.
        val exactMatch = variants.firstOrNull {
            extractQuality(it.name)?.equals(preferred.label, ignoreCase = true) == true
        }
        if (exactMatch != null) return exactMatch

        // Otherwise the lowest known quality, preferring the better codec
        val withQuality = variants.filter { extractQuality(it.name) != null }
        // Example: the preference is FHD and the variants are "X SD H264" and "X SD H265". There
        // is no exact match, both have quality SD, and the descending codec order then picks H265.
        // When no variant has a quality tag, the first sorted variant is returned.
        return withQuality.minWithOrNull(
            compareBy<LiveStream> { qualityPriority(extractQuality(it.name)) }
                .thenByDescending { codecPriority(extractCodec(it.name)) }
        ) ?: variants[0]
    }

    /**
     * This recomputes the key of every stream on each call. It returns the variants in the same
     * order groupChannels uses.
     */
    fun getVariantsForChannel(channel: LiveStream, allChannels: List<LiveStream>, context: Context): List<LiveStream> {
        if (!isGroupingEnabled(context)) return listOf(channel)
        val key = getChannelKey(channel.name)
        val variants = allChannels
            .filter { getChannelKey(it.name) == key }
            .distinctBy { it.streamId }
        val sorted = variants.sortedWith(
            compareBy<LiveStream> { qualityPriority(extractQuality(it.name)) }
                .thenBy { codecPriority(extractCodec(it.name)) }
                .thenBy { normalizeSortName(it.name) }
        )
        // The result is the channel alone when no stream in allChannels shares its key.
        return sorted.ifEmpty { listOf(channel) }
    }

    /**
     * Example: "Globo-SP HD" becomes "Globo SP", then "globo sp", then "globosp". This lets
     * "GloboSP" fall into the same group.
     */
    private fun getChannelKey(name: String): String {
        return normalizeSortName(extractBaseName(name))
            .replace(Regex("[^a-z0-9]+"), "")
            .trim()
    }

    /**
     * An untagged stream gets -1, so it sorts before AUTO and LOW.
     */
    internal fun qualityPriority(quality: String?): Int =
        QUALITY_PRIORITY[quality?.uppercase()] ?: -1

    /**
     * An unknown or missing codec ranks 0, below H264.
     */
    internal fun codecPriority(codec: String?): Int =
        CODEC_PRIORITY[codec?.uppercase()] ?: 0

    private fun normalizeUpper(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()
    }

    /**
     * Accents are stripped and every run of characters outside a-z and 0-9 collapses to one space.
     * For example, "São Paulo!" becomes "sao paulo".
     */
    internal fun normalizeSortName(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
