/*
 * Shrinks a size to fit a bounding box, keeping its ratio and never enlarging it.
 */
package com.galrebex

object ArtworkSizePolicy {
    fun fit(
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int
    ): Pair<Int, Int> {
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        // E.g. 4000x2000 into 1000x1000 gives scale 0.25, so 1000x500; smaller inputs keep scale
        // 1.
        val scale = minOf(
            1.0,
            minOf(
                maxWidth.coerceAtLeast(1).toDouble() / safeWidth.toDouble(),
                maxHeight.coerceAtLeast(1).toDouble() / safeHeight.toDouble()
            )
        )
        return (safeWidth * scale).toInt().coerceAtLeast(1) to
            (safeHeight * scale).toInt().coerceAtLeast(1)
    }
}
