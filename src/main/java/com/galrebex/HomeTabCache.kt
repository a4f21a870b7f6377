/*
 * Caches loaded cards per tab against a database version and catalog generation. It also remembers
 * the last rendered state per tab so callers can skip renders that would show the same cards
 * again.
 */
package com.galrebex

class HomeTabCache<T> {
    private data class Snapshot<T>(
        val databaseVersion: Long,
        val catalogGeneration: Long,
        val cards: List<T>
    )

    private val snapshots = HashMap<Int, Snapshot<T>>()
    private val renderedCards = HashMap<Int, Pair<Long, List<T>>>()

    fun get(
        tabId: Int,
        version: Long,
        generation: Long,
        loader: () -> List<T>
    ): List<T> {
        val cached = snapshots[tabId]
        if (
            cached != null &&
            cached.databaseVersion == version &&
            cached.catalogGeneration == generation
        ) {
            return cached.cards
        }
        /**
         * The loader runs only on a miss. With (5, 2) cached, a call with version 6 reloads and
         * replaces that tab's entry.
         */
        return loader().also { cards ->
            snapshots[tabId] = Snapshot(
                databaseVersion = version,
                catalogGeneration = generation,
                cards = cards
            )
        }
    }

    fun needsRender(tabId: Int, generation: Long, cards: List<T>): Boolean {
        val state = generation to cards
        val previous = renderedCards[tabId]
        // Pair equality compares the generation and the list elements, so an equal new list with
        // the same generation returns false. The state is stored only when it returns true.
        return if (previous == state) {
            false
        } else {
            renderedCards[tabId] = state
            true
        }
    }

    /**
     * Makes the next needsRender for this tab return true.
     */
    fun invalidateRender(tabId: Int) {
        renderedCards.remove(tabId)
    }
}
