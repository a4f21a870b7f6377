/*
 * Defers the card lookup for one key until invoked, so it runs on each call rather than at
 * construction.
 */
package com.galrebex

internal class HomeCards(
    private val snapshot: HomeShowcaseSnapshots.Snapshot<ShowcaseDatabase.ShowcaseCard>,
    private val key: String
) : () -> List<ShowcaseDatabase.ShowcaseCard> {
    override fun invoke(): List<ShowcaseDatabase.ShowcaseCard> = snapshot.cards(key)
}
