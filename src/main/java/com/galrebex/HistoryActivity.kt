/*
 * Shows the user's history or favorites as a five-column poster grid, leaving out live entries,
 * and opens the movie or series details screen when a poster is clicked. isShowingHistory records
 * which list is on screen, and the clear button and onResume both read it to rebuild that same
 * list. Each switch builds a new HistoryAdapter over a freshly filtered list, updates the title
 * and total, and marks the active side button as selected. Movie and series posters load through
 * TmdbArtworkResolver with a "movie" or "tv" kind, and any other type loads its icon through
 * Glide.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class HistoryActivity : AppCompatActivity() {

    private lateinit var rvContent: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotal: TextView
    
    private lateinit var btnHistory: TextView
    private lateinit var btnFavorites: TextView
    
    /**
     * Starts true, so the first screen is the history; it decides which list onResume reloads and
     * whether the clear button acts.
     */
    private var isShowingHistory = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the check returns false, onCreate stops here, so the layout is never set and no
        // views are bound.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_history)
        BrandingHelper.applyWallpaper(this, findViewById(R.id.iv_wallpaper_bg))
        
        rvContent = findViewById(R.id.rv_history_content)
        tvTitle = findViewById(R.id.tv_page_title)
        tvTotal = findViewById(R.id.tv_total_count)
        btnHistory = findViewById(R.id.btn_side_history)
        btnFavorites = findViewById(R.id.btn_side_favorites)
        
        rvContent.layoutManager = GridLayoutManager(this, 5)
        
        btnHistory.setOnClickListener { showHistory() }
        btnFavorites.setOnClickListener { showFavorites() }
        
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            // Clearing works only on the history view; pressing the button while favorites are
            // shown does nothing.
            if (isShowingHistory) {
                HistoryManager.clearHistory(this)
                // Reloads the grid so the cleared list and a total of zero appear at once.
                showHistory()
            }
        }
        
        rvContent.setHasFixedSize(true)
        // Keeps up to 18 detached item views ready to reattach without rebinding.
        rvContent.setItemViewCacheSize(18)
        
        showHistory()
        btnHistory.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds whichever list is showing, so entries changed on other screens appear when
        // returning here.
        if (isShowingHistory) showHistory() else showFavorites()
    }

    private fun showHistory() {
        isShowingHistory = true
        updateSideBar(btnHistory, btnFavorites)
        tvTitle.text = "Histórico"
        // Live entries are dropped before counting, so the total reflects only what the grid
        // shows; for example, 7 stored entries with 2 of type LIVE give "Total 5".
        val items = HistoryManager.getHistory(this).filter { it.type != ContentType.LIVE }
        tvTotal.text = "Total ${items.size}"
        rvContent.adapter = HistoryAdapter(items)
    }

    private fun showFavorites() {
        isShowingHistory = false
        updateSideBar(btnFavorites, btnHistory)
        tvTitle.text = "Meus Favoritos"
        val items = HistoryManager.getFavorites(this).filter { it.type != ContentType.LIVE }
        tvTotal.text = "Total ${items.size}"
        rvContent.adapter = HistoryAdapter(items)
    }

    /**
     * The selected state lets the layout style the active button differently from the inactive
     * one.
     */
    private fun updateSideBar(active: TextView, inactive: TextView) {
        active.isSelected = true
        inactive.isSelected = false
    }

    inner class HistoryAdapter(private val list: List<HistoryItem>) : RecyclerView.Adapter<HistoryAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv = v.findViewById<ImageView>(R.id.poster_image)
            val tv = v.findViewById<TextView>(R.id.tv_name)
        }
        /**
         * Passing false for attachToRoot leaves attaching the inflated view to the RecyclerView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv?.text = item.name
            // The focus listener below fires only on changes, so a recycled view that already has
            // focus gets its selected state set here.
            holder.tv?.isSelected = holder.itemView.hasFocus()
            when (item.type) {
                ContentType.VOD -> TmdbArtworkResolver.load(holder.itemView.context, item.name, "movie", item.icon, holder.iv)
                ContentType.SERIES -> TmdbArtworkResolver.load(holder.itemView.context, item.name, "tv", item.icon, holder.iv)
                else -> Glide.with(holder.itemView.context).load(item.icon).placeholder(android.R.drawable.ic_menu_gallery).into(holder.iv)
            }
            // Each bind replaces the listener, so a recycled view always refers to its current
            // item.
            holder.itemView.setOnFocusChangeListener { _, hasFocus -> holder.tv.isSelected = hasFocus }
            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.VOD -> {
                        val intent = Intent(this@HistoryActivity, MovieDetailsActivity::class.java)
                        intent.putExtra("STREAM_ID", item.id)
                        intent.putExtra("MOVIE_NAME", item.name)
                        intent.putExtra("STREAM_ICON", item.icon)
                        // When the item stores no container, "mp4" is sent.
                        intent.putExtra("CONTAINER", item.container ?: "mp4") // Fallback if null
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        startActivity(intent)
                    }
                    ContentType.SERIES -> {
                        val intent = Intent(this@HistoryActivity, SeriesDetailsActivity::class.java)
                        intent.putExtra("SERIES_ID", item.id)
                        intent.putExtra("SERIES_NAME", item.name)
                        intent.putExtra("SERIES_COVER", item.icon)
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        startActivity(intent)
                    }
                    else -> {}
                }
            }
        }
        override fun getItemCount() = list.size
    }
    
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }
}
