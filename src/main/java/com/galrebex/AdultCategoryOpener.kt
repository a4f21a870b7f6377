/*
 * Opens the movie category screen for the first VOD category the activity judges adult, falling
 * back to category id "0" and a fixed name when none matches.
 */
package com.galrebex

import android.content.Intent

internal class AdultCategoryOpener(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val adultCat = DataHolder.vodCategories.find { activity.isAdultCategory(it.categoryName) }
        val intent = Intent(activity, MovieCategoryActivity::class.java).apply {
            putExtra("CATEGORY_ID", adultCat?.categoryId ?: "0")
            putExtra("CATEGORY_NAME", adultCat?.categoryName ?: "Adultos")
        }
        activity.startActivity(intent)
    }
}
