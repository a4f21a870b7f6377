package com.galrebex

/** Callback when a category is chosen in the channel category panel. */
internal class CategorySelectAction(
    private val activity: MainActivity,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        // Search closes first, without restoring focus, before the list reloads for the category.
        activity.closeChannelSearch(restoreFocusToList = false)
        activity.tvSelectedCategory.text = category.categoryName
        activity.setCategoryPickerOpen(false)
        activity.updateChannelList(category.categoryId)
    }
}
