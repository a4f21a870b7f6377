/*
 * Orders stream-and-text pairs so those whose text starts with q come first.
 */
package com.galrebex

import kotlin.Pair

internal class ChannelSearchStartsWithComparator<T>(private val q: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        @Suppress("UNCHECKED_CAST")
        val tb = b as Pair<LiveStream, String>
        @Suppress("UNCHECKED_CAST")
        val ta = a as Pair<LiveStream, String>
        // b is compared against a, so a prefix match on a alone gives a negative result and a
        // sorts first.
        return compareValues(tb.second.startsWith(q), ta.second.startsWith(q))
    }
}
