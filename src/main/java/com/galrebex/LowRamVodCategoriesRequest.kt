/*
 * Invokable wrapper that returns the raw Retrofit VOD category response and leaves status and body
 * checks to the caller.
 */
package com.galrebex

import retrofit2.Response

internal class LowRamVodCategoriesRequest(
    private val api: XtreamApiService,
    private val user: String,
    private val pass: String
) {
    suspend operator fun invoke(): Response<List<Category>> =
        api.getVodCategoriesSuspend(user, pass)
}
