/*
 * Splits per-tab items into a first batch to preload now and a remainder to load later.
 */
package com.galrebex

object HomePreloadPlan {
    fun <T> partition(
        byTab: Map<String, List<T>>,
        startTab: String,
        initialCount: Int = 3,
    ): Pair<List<T>, List<T>> {
        // An unknown startTab falls back to the map's first key. An empty map gives two empty
        // lists.
        val selectedKey = startTab.takeIf { byTab.containsKey(it) } ?: byTab.keys.firstOrNull()
        val selected = selectedKey?.let(byTab::get).orEmpty().take(initialCount)
        val selectedFirst = byTab
            .filterKeys { it != selectedKey }
            .values
            .mapNotNull { it.firstOrNull() }
        // For A=[a1,a2,a3,a4] and B=[b1,b2] with start A, initial is [a1,a2,a3,b1] and later is
        // [a4,b2].
        val initial = (selected + selectedFirst).distinct()
        val later = byTab.values.flatten().filterNot { it in initial }.distinct()
        return initial to later
    }
}
