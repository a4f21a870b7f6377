/*
 * Function value turning a map entry's card list into a lazy sequence.
 */
package com.galrebex

private val entryCardsAsSequence = fun(e: Map.Entry<String, List<ShowcaseDatabase.ShowcaseCard>>): Sequence<ShowcaseDatabase.ShowcaseCard> =
    e.value.asSequence()
