package com.galrebex

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView grid with edge focus handling: DOWN from a tile keeps focus on
 * that tile when the next focus candidate lies outside the grid.
 */
class TvPosterGrid @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * True when v sits at any depth under this grid; null gives false.
     */
    private fun belongs(v: View?): Boolean {
        var cur: ViewParent? = v?.parent
        while (cur != null) { if (cur === this) return true; cur = cur.parent }
        return false
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        // Only DOWN is held: if the candidate is null or outside this grid, the focused tile keeps
        // focus.
        if (direction == View.FOCUS_DOWN && belongs(focused) && !belongs(next)) return focused
        return next
    }
}
