/*
 * Uses the primary comparator, and only on a tie puts the pair with shorter search text first.
 */
package com.galrebex

import kotlin.Pair

internal class ChannelSearchThenByLengthComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        @Suppress("UNCHECKED_CAST")
        val ta = a as Pair<LiveStream, String>
        @Suppress("UNCHECKED_CAST")
        val tb = b as Pair<LiveStream, String>
        // Example: when the primary result is zero and the texts have lengths 3 and 7, the
        // length-3 pair sorts first.
        return compareValues(ta.second.length, tb.second.length)
    }
}
