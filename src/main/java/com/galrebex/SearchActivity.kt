/*
 * Debounces typing in the search field and runs a title search over the in-memory catalog, showing
 * the hits in a five-column poster grid. Text changes post a delayed search on the main-thread
 * handler. The editor action, onCreate and onResume run it at once, and each run cancels any
 * pending one. The companion's normalize, matches and find do the matching and ranking without
 * touching any view. The adapter hands a clicked result to open(), which builds the details intent
 * for its type.
 */
package com.galrebex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer
import java.util.Locale

/**
 * Searches the loaded catalog (DataHolder) by title. The "search_filter" extra limits it to
 * "movie" or "series"; without it both are searched. A result opens its details screen with the
 * same extras as the category grids.
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var tvHeader: TextView
    private lateinit var rvResults: RecyclerView
    /**
     * Set once in onCreate, where only "movie", "series" or null survive.
     */
    private var filter: String? = null

    private val handler = Handler(Looper.getMainLooper())
    // Typing restarts the delay, so a fast typist triggers one search, not one per key.
    private val runSearch = Runnable { search() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_search)
        // Any other extra value becomes null, so an unknown filter such as "live" searches movies
        // and series alike.
        filter = intent.getStringExtra("search_filter")?.takeIf { it == "movie" || it == "series" }

        etSearch = findViewById(R.id.et_search)
        tvHeader = findViewById(R.id.tv_search_header)
        rvResults = findViewById(R.id.rv_search_results)
        rvResults.layoutManager = GridLayoutManager(this, 5)
        findViewById<View>(R.id.btnBackSearch).setOnClickListener { finish() }

        etSearch.hint = when (filter) {
            "movie" -> "Buscar filmes"
            "series" -> "Buscar séries"
            else -> "Buscar filmes e séries"
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                handler.removeCallbacks(runSearch)
                // Removing before posting keeps at most one search queued on the handler.
                handler.postDelayed(runSearch, SEARCH_DELAY_MS)
            }
        })
        // Submitting from the keyboard searches at once, and returning true consumes the action.
        // search() itself cancels the queued run, so no second search follows.
        etSearch.setOnEditorActionListener { _, _, _ -> search(); true }
        // With the field still empty, this only sets the prompt header and an empty adapter.
        search()
        etSearch.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The catalog may have finished loading while this screen was away.
        if (::etSearch.isInitialized) search()
    }

    override fun onDestroy() {
        // Drops a still-queued search so it cannot run against the views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun search() {
        // Covers calls that do not come from the handler, so a queued search does not repeat this
        // one.
        handler.removeCallbacks(runSearch)
        val query = etSearch.text.toString()
        // Text made only of spaces or punctuation normalizes to empty and counts as no query. For
        // example, "--" shows the prompt rather than a "no results" header.
        val results = if (normalize(query).isEmpty()) emptyList() else find(query, filter)
        tvHeader.text = when {
            normalize(query).isEmpty() -> "Digite o nome para buscar"
            results.isEmpty() -> "Nenhum resultado para \"${query.trim()}\""
            else -> "${results.size} resultado(s) para \"${query.trim()}\""
        }
        rvResults.adapter = ResultsAdapter(results)
    }

    /**
     * Items of any other type are ignored. The details screens get the first backdrop path, or
     * null when the stream has none.
     */
    private fun open(item: Any) {
        when (item) {
            is VodStream -> startActivity(Intent(this, MovieDetailsActivity::class.java).apply {
                putExtra("STREAM_ID", item.streamId); putExtra("MOVIE_NAME", item.name)
                putExtra("STREAM_ICON", item.streamIcon); putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                putExtra("CONTAINER", item.containerExtension); putExtra("CATEGORY_ID", item.categoryId)
            })
            is SeriesStream -> startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
                putExtra("SERIES_ID", item.seriesId); putExtra("SERIES_NAME", item.name)
                putExtra("SERIES_COVER", item.cover); putExtra("BACKDROP_XUI", item.backdropPath?.firstOrNull())
                putExtra("CATEGORY_ID", item.categoryId)
            })
        }
    }

    inner class ResultsAdapter(private val list: List<Any>) : RecyclerView.Adapter<ResultsAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            val context = holder.itemView.context
            when (item) {
                is VodStream -> {
                    holder.tv.text = item.name
                    // Movies pass "movie" and their stream icon, and series pass "tv" and their
                    // cover, to TmdbArtworkResolver along with the title.
                    TmdbArtworkResolver.load(context, item.name, "movie", item.streamIcon, holder.iv)
                }
                is SeriesStream -> {
                    holder.tv.text = item.name
                    TmdbArtworkResolver.load(context, item.name, "tv", item.cover, holder.iv)
                }
            }
            holder.itemView.setOnFocusChangeListener { _, hasFocus -> holder.tv.isSelected = hasFocus }
            // The listener captures this position's item, so a recycled holder gets a new listener
            // on each bind.
            holder.itemView.setOnClickListener { open(item) }
        }

        override fun getItemCount() = list.size
    }

    companion object {
        private const val SEARCH_DELAY_MS = 300L
        private const val MAX_RESULTS = 200

        /** Lower case without accents or punctuation, so "Ação" finds "acao" and the reverse. */
        fun normalize(text: String?): String =
            Normalizer.normalize(text.orEmpty(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
                .trim()

        /** Every word of the query must appear in the title. */
        fun matches(title: String?, query: String): Boolean {
            // Splitting on single spaces is enough because normalize collapses every run of
            // non-letters and non-digits to one space. Example: query "Ação 2" gives ["acao",
            // "2"], and both occur in "acao total 2" from "Ação Total 2".
            val words = normalize(query).split(' ').filter { it.isNotEmpty() }
            // A query with no words matches nothing rather than everything.
            if (words.isEmpty()) return false
            val name = normalize(title)
            // This is a substring test, so the word "to" also matches "total".
            return words.all { name.contains(it) }
        }

        /**
         * Titles of the catalog matching the query, movies then series, those starting with it
         * first. Titles of adult categories are left out, as the category screens lock them.
         */
        fun find(query: String, filter: String?): List<Any> {
            // This normalized query is used only for the starts-with ranking; matches normalizes
            // the query again for each title.
            val q = normalize(query)
            val adultVod = DataHolder.vodCategories
                .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
            val adultSeries = DataHolder.seriesCategories
                .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
            val movies = if (filter == "series") emptyList() else DataHolder.allMovies.filter {
                // A movie is dropped if any category id CatalogMembership returns for it is in the
                // adult set.
                matches(it.name, query) && CatalogMembership.categories(it).none { id -> id in adultVod }
            }.distinctBy { it.streamId }.sortedBy { !normalize(it.name).startsWith(q) }
            val series = if (filter == "movie") emptyList() else DataHolder.allSeries.filter {
                matches(it.name, query) && CatalogMembership.categories(it).none { id -> id in adultSeries }
            }.distinctBy { it.seriesId }.sortedBy { !normalize(it.name).startsWith(q) }
            // Movies are placed before series and only then capped, so with 200 or more matching
            // movies no series are returned.
            return (movies + series).take(MAX_RESULTS)
        }
    }
}
