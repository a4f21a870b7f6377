/*
 * Binds a fixed list of categories to focusable rows that report clicks and, optionally, focus
 * together with the row position. Stable item ids are derived from each category id.
 */
package com.galrebex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val categories: List<Category>,
    private val onCategoryClick: (Category) -> Unit,
    private val onCategoryFocus: ((Category, Int) -> Unit)? = null
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.tvName.text = category.categoryName
        holder.itemView.isFocusable = true
        // Rows take focus only through key or remote navigation, not through touch.
        holder.itemView.isFocusableInTouchMode = false
        holder.itemView.setOnClickListener { onCategoryClick(category) }
        // Notify when this item is focused
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onCategoryFocus?.invoke(category, position)
        }
    }

    override fun getItemCount() = categories.size

    /**
     * The id is the categoryId string's hashCode widened to Long, so a category keeps the same id
     * across rebinds.
     */
    override fun getItemId(position: Int): Long = categories[position].categoryId.hashCode().toLong()

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_category_name)
    }
}
