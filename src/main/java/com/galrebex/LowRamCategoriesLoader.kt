/*
 * Loads the live-stream categories by giving the repository the API call to run as a deferred
 * request.
 */
package com.galrebex

class LowRamCategoriesLoader(
    private val repository: DataRepository,
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String,
) {
    suspend operator fun invoke(): List<Category> = repository.fetchCategories(
        request         = { api.getLiveCategoriesSuspend(user, pass) }
    )
}
