/*
 * Function value mapping a showcase card to its item id, which may be null.
 */
package com.galrebex

private val cardItemIdMapper = fun(card: ShowcaseDatabase.ShowcaseCard): Int? = card.itemId
