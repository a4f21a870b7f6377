/*
 * Keeps a D-pad driven poster grid fed: it asks for the next page near the end of the data, moves
 * focus across rows on held keys, and warms the image loader for posters around what is visible or
 * focused. Scroll callbacks, card focus and key jumps all end in preloadWindow, which remembers
 * the last range handed to the loader so overlapping windows only load new positions. Focus jumps
 * post retries until the target card is laid out, and a shared token lets a newer request or a
 * pause cancel older retries. The owner calls onPause and onResume with the screen, reset when the
 * data changes, and dispose once; every public entry point except clearPoster then does nothing.
 * Low-RAM devices get no item prefetch, smaller windows and longer delays.
 */
package com.galrebex

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CategoryPosterGridController(
    private val grid: RecyclerView,
    private val adapter: RecyclerView.Adapter<*>,
    private val requestPage: () -> Unit,
    private val posterAt: (Int) -> String?,
) {
    companion object {
        /**
         * Sent as the payload of notifyItemRangeChanged in onResume so the adapter can tell a
         * poster-only rebind from a full one.
         */
        const val POSTER_PAYLOAD = "category-poster-visible"
    }

    private val lowRam = DeviceMemory.isLowRam(grid.context)
    private val imageLoader = CategoryPosterImageLoader(grid.context)
    /**
     * Each new focus request, pause or reset increments this; a queued focusWhenAttached compares
     * it with the value it captured and stops when they differ.
     */
    private var token = 0
    /**
     * With lastPreloadEnd, the inclusive adapter range last given to the loader; -1 means none,
     * which reset restores.
     */
    private var lastPreloadStart = -1
    private var lastPreloadEnd = -1
    /**
     * Target of a focus jump that has not landed yet; cleared when that card reports focus.
     */
    private var pendingFocusPosition = -1
    private var screenPaused = false
    private var disposed = false
    /**
     * The single pending preload task, removed before another is posted so a burst of scroll
     * events ends in one preload.
     */
    private var preloadPosted: Runnable? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (screenPaused || disposed) return
            // Only downward scrolling can reach the page threshold, so upward scrolls skip the
            // check.
            if (dy > 0) checkPageEnd()
            if (!lowRam) schedulePreloadFromVisible()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (screenPaused || disposed) return
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // On idle the task is posted without delay, except on low-RAM devices, which keep
                // the delayed path.
                schedulePreloadFromVisible(resetWindow = !lowRam)
            }
        }
    }

    init {
        grid.addOnScrollListener(scrollListener)
        (grid.layoutManager as? GridLayoutManager)?.apply {
            isItemPrefetchEnabled = !lowRam
            if (!lowRam) {
                initialPrefetchItemCount = PosterGridPerformance.initialPrefetchItemCount(grid.context)
            }
        }
        grid.overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun bindPoster(image: ImageView, title: String?, mediaType: String, url: String?) {
        if (screenPaused || disposed) return
        if (!imageLoader.bindArtwork(image, title, mediaType, url)) {
            // Clears the drawable so a recycled view does not keep an earlier poster. The tag stays
            // the new request key, so the TMDB answer still pending for this card can land.
            image.setImageDrawable(null)
        }
    }

    fun onCardFocused(position: Int) {
        if (screenPaused || disposed || position == RecyclerView.NO_POSITION) return
        if (position == pendingFocusPosition) pendingFocusPosition = -1
        // Requests a page two rows plus two cards before the end: with span 4 and 100 items, focus
        // at position 90 or later triggers it.
        if (position >= adapter.itemCount - (span() * 2 + 2)) requestPage()
        preloadAround(position)
    }

    fun onCardKey(card: View, event: KeyEvent): Boolean {
        if (screenPaused || disposed || event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.action != KeyEvent.ACTION_DOWN) return false
        val start = grid.getChildAdapterPosition(card)
        if (start == RecyclerView.NO_POSITION) return false
        val last = adapter.itemCount - 1
        // The adapter shrank under this card; the key is consumed so focus does not escape the
        // grid.
        if (last < start) return true
        val nextRow = start + span()
        // Short presses let the default focus search move one row; only when no next row exists is
        // the key consumed and focus held while a page loads.
        if (event.repeatCount < 6) {
            if (nextRow <= last) return false
            requestPage()
            keepFocusInGrid(start, nextRow)
            return true
        }
        // Held keys jump by rows: with span 5, repeat 8 gives stride 10 and repeat 14 or more
        // gives 15, clamped to the last item.
        val stride = span() * (if (event.repeatCount >= 14) 3 else 2)
        val target = (start + stride).coerceAtMost(last)
        // Equal only when start is already the last item, so there is nowhere to jump.
        if (target == start) {
            requestPage()
            keepFocusInGrid(start, nextRow)
            return true
        }
        preloadAround(target)
        token++
        val sequence = token
        pendingFocusPosition = target
        // Scrolls the target to about 30% of the grid height from the top rather than flush with
        // the edge.
        val offset = (grid.height * 0.3f).toInt()
        val manager = grid.layoutManager as? GridLayoutManager
        if (manager != null) manager.scrollToPositionWithOffset(target, offset) else grid.scrollToPosition(target)
        focusWhenAttached(target, sequence, if (lowRam) 10 else 6)
        return true
    }

    private fun keepFocusInGrid(current: Int, wanted: Int) {
        pendingFocusPosition = wanted
        token++
        val sequence = token
        requestPage()
        // If the wanted row never appears, for example because no page arrives, focus goes back to
        // the card the key came from.
        focusWhenAttached(wanted, sequence, if (lowRam) 14 else 8, fallback = current)
    }

    private fun focusWhenAttached(position: Int, sequence: Int, attempts: Int, fallback: Int = RecyclerView.NO_POSITION) {
        // Each try waits 18 ms, or 34 ms on low RAM, so 8 retries span roughly 160 ms before the
        // fallback.
        grid.postDelayed({
            if (sequence != token || screenPaused || disposed || !grid.isAttachedToWindow) return@postDelayed
            val view = grid.findViewHolderForAdapterPosition(position)?.itemView
            when {
                view != null -> view.requestFocus()
                attempts > 0 -> focusWhenAttached(position, sequence, attempts - 1, fallback)
                fallback != RecyclerView.NO_POSITION -> grid.findViewHolderForAdapterPosition(fallback)?.itemView?.requestFocus()
            }
        }, if (lowRam) 34L else 18L)
    }

    /**
     * Any layout manager other than GridLayoutManager is treated as a single column.
     */
    private fun span(): Int = (grid.layoutManager as? GridLayoutManager)?.spanCount ?: 1

    private fun checkPageEnd() {
        if (screenPaused || disposed || adapter.itemCount <= 0) return
        val manager = grid.layoutManager as? GridLayoutManager ?: return
        val last = manager.findLastVisibleItemPosition()
        if (last >= adapter.itemCount - (span() * 2 + 2)) requestPage()
    }

    private fun schedulePreloadFromVisible(resetWindow: Boolean = false) {
        if (screenPaused || disposed || adapter.itemCount <= 0) return
        preloadPosted?.let(grid::removeCallbacks)
        val task = Runnable {
            preloadPosted = null
            if (screenPaused || disposed || !grid.isAttachedToWindow) return@Runnable
            val manager = grid.layoutManager as? GridLayoutManager ?: return@Runnable
            val first = manager.findFirstVisibleItemPosition()
            val last = manager.findLastVisibleItemPosition()
            if (first >= 0 && last >= first) preloadVisibleWindow(first, last)
        }
        preloadPosted = task
        if (resetWindow) grid.post(task) else grid.postDelayed(task, if (lowRam) 110L else 25L)
    }

    private fun preloadVisibleWindow(firstVisible: Int, lastVisible: Int) {
        // Counts at least one row, so a partly laid out grid still preloads a full row.
        val visibleCount = (lastVisible - firstVisible + 1).coerceAtLeast(span())
        val ahead = if (lowRam) span() else maxOf(span() * 3, visibleCount * 2)
        // Example: span 4, visible 1..12 gives ahead max(12, 24) = 24 and a window of 0..36, since
        // 1 - 4 is clamped to 0.
        preloadWindow((firstVisible - span()).coerceAtLeast(0), lastVisible + ahead)
    }

    private fun preloadAround(position: Int) {
        if (position < 0 || adapter.itemCount <= 0) return
        val behind = span()
        val ahead = if (lowRam) span() * 2 else span() * 5
        preloadWindow((position - behind).coerceAtLeast(0), position + ahead)
    }

    private fun preloadWindow(startInclusive: Int, endInclusive: Int) {
        if (screenPaused || disposed || adapter.itemCount <= 0) return
        val last = adapter.itemCount - 1
        val start = startInclusive.coerceIn(0, last)
        val end = endInclusive.coerceIn(start, last)
        // A window that lies inside the previous one is skipped entirely.
        if (lastPreloadStart >= 0 && lastPreloadEnd >= 0 && start >= lastPreloadStart && end <= lastPreloadEnd) return
        val previousStart = lastPreloadStart
        val previousEnd = lastPreloadEnd
        lastPreloadStart = start
        lastPreloadEnd = end
        // Skip the part already preloaded when the new window continues the previous one.
        val firstNew = if (previousEnd >= start && start >= previousStart) {
            (previousEnd + 1).coerceAtMost(end)
        } else {
            start
        }
        // Example: previous 0..20 and new 4..30 loads only 21..30; a window that starts before the
        // previous one, as when scrolling up, is loaded in full.
        for (position in firstNew..end) imageLoader.preload(posterAt(position))
    }

    fun focusFirst() {
        if (screenPaused || disposed || adapter.itemCount <= 0) return
        grid.scrollToPosition(0)
        preloadAround(0)
        token++
        focusWhenAttached(0, token, attempts = 3)
    }

    fun onPause() {
        screenPaused = true
        // Incrementing the token cancels any focus retries still queued.
        token++
        preloadPosted?.let(grid::removeCallbacks)
        preloadPosted = null
    }

    fun onResume() {
        if (disposed) return
        screenPaused = false
        // Cards bound while paused skipped their poster; the payload rebinds only the posters of
        // the visible cards (bindArtwork keeps those already showing theirs).
        val manager = grid.layoutManager as? GridLayoutManager
        val first = manager?.findFirstVisibleItemPosition() ?: -1
        val last = manager?.findLastVisibleItemPosition() ?: -1
        // Only the visible range is rebound; off-screen cards pick up their posters when they are
        // bound again after the pause ends.
        if (first >= 0 && last >= first) adapter.notifyItemRangeChanged(first, last - first + 1, POSTER_PAYLOAD)
        schedulePreloadFromVisible(resetWindow = true)
    }

    fun reset() {
        token++
        preloadPosted?.let(grid::removeCallbacks)
        preloadPosted = null
        // Forgetting the window makes the next preload cover every visible position again, which
        // new data needs.
        lastPreloadStart = -1
        lastPreloadEnd = -1
        if (!screenPaused && !disposed) schedulePreloadFromVisible()
    }

    fun clearPoster(image: ImageView) {
        // Runs even when paused or disposed, so recycled views can always drop their image.
        imageLoader.clear(image)
    }

    fun dispose() {
        if (disposed) return
        // onPause cancels queued focus and preload work before the disposed flag is set.
        onPause()
        disposed = true
        grid.removeOnScrollListener(scrollListener)
        imageLoader.shutdown()
    }
}
