/*
 * Loads series categories by handing the suspending series-category request to
 * repository.fetchCategories and returning the list that method produces.
 */
package com.galrebex

import kotlinx.coroutines.CoroutineScope

internal class SeriesCategoriesLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Category> =
        repository.fetchCategories { api.getSeriesCategoriesSuspend(user, pass) }
}
