/*
 * Loads the series categories by giving the repository the series-category API call to run as a
 * deferred request.
 */
package com.galrebex

class LowRamSeriesCategoriesLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke(): List<Category> = repository.fetchCategories(
        request = { api.getSeriesCategoriesSuspend(user, pass) },
    )
}
