/*
 * Loads VOD categories through repository.fetchCategories, the same path SeriesCategoriesLoader
 * uses, and returns the list that method produces.
 */
package com.galrebex

import kotlinx.coroutines.CoroutineScope

internal class VodCategoriesLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Category> =
        repository.fetchCategories { api.getVodCategoriesSuspend(user, pass) }
}
