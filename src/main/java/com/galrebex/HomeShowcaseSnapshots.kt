/*
 * Holds one snapshot of per-tab cards for a single account, and each publish replaces it whole.
 * Readers get it only when the account matches, and get also needs the generation to match.
 */
package com.galrebex

class HomeShowcaseSnapshots<T> {
    data class Snapshot<T>(
        val account: String,
        val generation: Long,
        val version: Long,
        val tabs: Map<String, List<T>>
    ) {
        fun cards(tab: String): List<T> = tabs[tab].orEmpty()
    }

    /**
     * Volatile, so a snapshot published on one thread is seen by readers on others.
     */
    @Volatile
    private var current: Snapshot<T>? = null

    fun get(
        account: String,
        generation: Long
    ): Snapshot<T>? = current?.takeIf {
        it.account == account && it.generation == generation
    }

    fun latestFor(account: String): Snapshot<T>? = current?.takeIf { it.account == account }

    fun publish(
        account: String,
        generation: Long,
        version: Long,
        tabs: Map<String, List<T>>
    ) {
        current = Snapshot(
            account = account,
            generation = generation,
            version = version,
            tabs = tabs.mapValues { it.value.toList() }
        )
    }

    fun clear() {
        current = null
    }
}
