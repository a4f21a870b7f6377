/*
 * Chooses artwork for trending cards. Wide cards prefer the backdrop and other cards prefer the
 * poster. It also trims movie lists to entries that can show a card.
 */
package com.galrebex

object TrendingCardArtwork {
    fun path(item: TmdbMovie, wide: Boolean): String? {
        val poster = item.poster_path?.trim()?.takeIf { it.isNotEmpty() }
        val backdrop = item.backdrop_path?.trim()?.takeIf { it.isNotEmpty() }
        // Blank or whitespace paths count as missing, so a wide card with only a poster still gets
        // the poster, and the reverse.
        return (if (wide) backdrop else poster) ?: (if (wide) poster else backdrop)
    }

    fun url(item: TmdbMovie, wide: Boolean): String? =
        path(item, wide)?.let { path ->
            (if (wide) TmdbConfig.IMAGE_BASE_W780 else TmdbConfig.IMAGE_BASE_W500) + path
        }

    /**
     * The path check passes when either poster or backdrop exists, because path falls back;
     * duplicate ids keep the first, and a negative limit yields an empty list.
     */
    fun usable(items: List<TmdbMovie>, limit: Int): List<TmdbMovie> =
        items.asSequence()
            .filter { it.id > 0 && it.displayTitle().isNotBlank() && path(it, wide = false) != null }
            .distinctBy { it.id }
            .take(limit.coerceAtLeast(0))
            .toList()
}
