@file:JvmName("ContinueWatchingStoreKt")

package com.galrebex

/**
 * Category ids are compared, not labels, so the label can be localized without breaking the
 * checks.
 */
private const val SPECIAL_CATEGORY_FAVORITES = "__favorites__"

private const val SPECIAL_CATEGORY_CONTINUE = "__continue__"

fun specialFavoriteCategory(label: String = "Favoritos"): Category = Category(SPECIAL_CATEGORY_FAVORITES, label)

fun specialContinueCategory(label: String = "Continuar assistindo"): Category = Category(SPECIAL_CATEGORY_CONTINUE, label)

fun isSpecialFavoritesCategory(categoryId: String): Boolean = categoryId == SPECIAL_CATEGORY_FAVORITES

fun isSpecialContinueCategory(categoryId: String): Boolean = categoryId == SPECIAL_CATEGORY_CONTINUE
