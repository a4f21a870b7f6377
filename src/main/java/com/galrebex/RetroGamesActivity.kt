/*
 * Shows a horizontal, focus-driven strip of retro emulator platforms fetched through
 * RetroApiClient and reduced by retroPlatformKey to four known families. onCreate builds the
 * views, then either shows the process-wide cached list at once and refreshes it quietly, or
 * fetches it with the progress bar visible. Every fetched list goes through
 * normalizeSupportedPlatforms before it is cached or shown, so the cache and the adapter only ever
 * hold keyed, deduplicated platforms. Tapping a card opens RetroRomListActivity for that platform,
 * and an optional intent extra picks which card gets initial focus.
 */
package com.galrebex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer

open class RetroGamesActivity : AppCompatActivity() {
    private val api by lazy { RetroApiClient(this) }
    /**
     * The adapter is given this same list instance, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private val platforms = ArrayList<RetroPlatform>(4)
    private lateinit var adapter: EmulatorAdapter
    private lateinit var rvEmulators: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so the lateinit views stay unset;
        // onWindowFocusChanged, the only other callback overridden here, does not read them.
        if (!RuntimeLicenseGuard.check(this)) return
        ImmersiveUiHelper.apply(this)
        setContentView(R.layout.activity_retro_games)

        findViewById<View>(R.id.btn_back_retro).setOnClickListener { finish() }
        rvEmulators = findViewById(R.id.rv_retro_emulators)
        progress = findViewById(R.id.retro_progress)
        empty = findViewById(R.id.tv_retro_empty)

        // The ROM list gets the platform's own name, and the fixed display label only when that
        // name is blank.
        adapter = EmulatorAdapter(platforms) { platform ->
            RetroRomListActivity.openPlatform(
                this,
                platform.slug,
                platform.name.ifBlank { platformDisplayName(platform) }
            )
        }
        rvEmulators.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false).apply {
            initialPrefetchItemCount = 2
        }
        rvEmulators.adapter = adapter
        rvEmulators.setHasFixedSize(true)
        rvEmulators.setItemViewCacheSize(4)
        // With no item animator, the whole-list notifyDataSetChanged swaps just redraw the cards.
        rvEmulators.itemAnimator = null
        rvEmulators.overScrollMode = View.OVER_SCROLL_NEVER

        // An empty cached list counts as absent and triggers a full load with the spinner.
        val cached = cachedPlatforms?.takeIf { it.isNotEmpty() }
        if (cached != null) showPlatforms(cached, fromCache = true) else loadPlatforms()
    }

    private fun loadPlatforms() {
        setLoading(true)
        api.getPlatforms { result: Result<List<RetroPlatform>> ->
            if (isFinishing || isDestroyed) return@getPlatforms
            result.onSuccess { list ->
                val supported = list.normalizeSupportedPlatforms()
                // The cache is written before display, and fromCache is false, so showPlatforms
                // starts no second request.
                cachedPlatforms = supported
                showPlatforms(supported, fromCache = false)
            }
            result.onFailure {
                setLoading(false)
                showError(it)
            }
        }
    }

    // Keeps the first platform per key; known platforms come first in a fixed order.
    private fun List<RetroPlatform>.normalizeSupportedPlatforms(): List<RetroPlatform> {
        val byKey = LinkedHashMap<String, RetroPlatform>(4)
        for (platform in this) {
            // Only the slug is matched here, and platforms whose slug gives no key are dropped.
            // For example, slugs "psx" then "playstation" both give "ps1", so only the first is
            // kept.
            val key = retroPlatformKey(platform.slug) ?: continue
            if (!byKey.containsKey(key)) byKey[key] = platform
        }
        val desiredOrder = listOf("ps1", "snes", "gba", "megadrive")
        // retroPlatformKey returns only these four keys, so the result has at most four entries in
        // this order. Input slugs ["gba", "snes"] come out as [snes, gba].
        return desiredOrder.mapNotNull { byKey[it] } + byKey.filterKeys { it !in desiredOrder }.values
    }

    private fun showPlatforms(items: List<RetroPlatform>, fromCache: Boolean) {
        platforms.clear()
        platforms.addAll(items)
        adapter.notifyDataSetChanged()
        setLoading(false)
        empty.isVisible = platforms.isEmpty()
        // INVISIBLE rather than GONE keeps the strip's space in the layout while the empty text
        // shows.
        rvEmulators.visibility = if (platforms.isEmpty()) View.INVISIBLE else View.VISIBLE
        if (platforms.isEmpty()) {
            empty.text = "Nenhum emulador compatível disponível."
            return
        }

        // The extra is normalized like the slugs, so "PlayStation" selects the ps1 card. A missing
        // extra or one with no match falls back to index 0.
        val requestedPlatform = intent.getStringExtra(EXTRA_PLATFORM)
            ?.let { retroPlatformKey(it) }
        val initialIndex = platforms.indexOfFirst { platform ->
            requestedPlatform != null && platformKey(platform) == requestedPlatform
        }.takeIf { it >= 0 } ?: 0

        // Posting waits for the layout pass so the holder at initialIndex can exist. If it is
        // still not bound, focus goes to the RecyclerView itself.
        rvEmulators.post {
            if (!isFinishing && !isDestroyed) {
                rvEmulators.scrollToPosition(initialIndex)
                rvEmulators.findViewHolderForAdapterPosition(initialIndex)?.itemView?.requestFocus()
                    ?: rvEmulators.requestFocus()
            }
        }
        // The cached list is shown first, and a fresh fetch may then replace it without a spinner.
        if (fromCache) refreshPlatformsSilently()
    }

    private fun refreshPlatformsSilently() {
        api.getPlatforms { result: Result<List<RetroPlatform>> ->
            if (isFinishing || isDestroyed) return@getPlatforms
            result.onSuccess { fresh ->
                val supported = fresh.normalizeSupportedPlatforms()
                // Failures, empty results and lists equal to the cache leave the screen as it is.
                // Only an actual change rewrites the cache and the adapter.
                if (supported.isNotEmpty() && supported != cachedPlatforms) {
                    cachedPlatforms = supported
                    platforms.clear()
                    platforms.addAll(supported)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        progress.isVisible = loading
    }

    private fun showError(error: Throwable) {
        val message = error.message ?: "Não foi possível carregar os emuladores"
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        empty.isVisible = true
        // Any message containing "401" gets the authentication text instead of the raw error.
        empty.text = if (message.contains("401")) {
            "Não foi possível autenticar os emuladores. Tente novamente em instantes."
        } else {
            "Não foi possível carregar os emuladores.\n$message"
        }
        rvEmulators.visibility = View.INVISIBLE
    }

    /**
     * Tries the slug, then the name, then the short name, and returns the first that maps to a
     * key.
     */
    private fun platformKey(platform: RetroPlatform): String? {
        return retroPlatformKey(platform.slug)
            ?: retroPlatformKey(platform.name)
            ?: retroPlatformKey(platform.shortName)
    }

    private fun platformDisplayName(platform: RetroPlatform): String {
        // Known keys get fixed labels. Otherwise the name is used, then the short name, then the
        // generic "Emulador".
        return when (platformKey(platform)) {
            "ps1" -> "PlayStation"
            "snes" -> "Super Nintendo"
            "gba" -> "Game Boy Advance"
            "megadrive" -> "Mega Drive"
            else -> platform.name.ifBlank { platform.shortName.ifBlank { "Emulador" } }
        }
    }

    private fun platformIcon(platform: RetroPlatform): Int {
        return when (platformKey(platform)) {
            "ps1" -> R.drawable.ps1
            "snes" -> R.drawable.snes
            "gba" -> R.drawable.gba
            "megadrive" -> R.drawable.ic_megadrive_gamepad
            else -> R.drawable.ic_retro_gamepad_dark
        }
    }

    private inner class EmulatorAdapter(
        private val items: List<RetroPlatform>,
        private val onClick: (RetroPlatform) -> Unit
    ) : RecyclerView.Adapter<EmulatorAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.iv_emulator_icon)
            val name: TextView = view.findViewById(R.id.tv_emulator_name)
            val count: TextView = view.findViewById(R.id.tv_emulator_count)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_retro_emulator, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val platform = items[position]
            holder.icon.setImageResource(platformIcon(platform))
            holder.name.text = platformDisplayName(platform)
            // A zero or negative count shows "Abrir biblioteca" instead of a game total.
            holder.count.text = if (platform.gameCount > 0) {
                "${platform.gameCount} jogos"
            } else {
                "Abrir biblioteca"
            }

            holder.itemView.setOnClickListener { onClick(platform) }
            // The listener is set on every bind, so it always refers to the current platform's
            // holder.
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                view.isSelected = hasFocus
                // Cancelling first stops quick focus moves from stacking scale animations. The
                // focused card grows by 4.5% and is lifted by 10dp of elevation.
                view.animate().cancel()
                view.animate()
                    .scaleX(if (hasFocus) 1.045f else 1f)
                    .scaleY(if (hasFocus) 1.045f else 1f)
                    .setDuration(90)
                    .start()
                view.elevation = if (hasFocus) dp(10).toFloat() else 0f
                holder.name.isSelected = hasFocus
            }
        }

        /**
         * Resets scale, elevation and icon so a view recycled mid-animation does not carry the
         * focused look onto another platform.
         */
        override fun onViewRecycled(holder: Holder) {
            holder.itemView.animate().cancel()
            holder.itemView.scaleX = 1f
            holder.itemView.scaleY = 1f
            holder.itemView.elevation = 0f
            holder.icon.setImageDrawable(null)
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = items.size
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveUiHelper.reapply(this)
    }

    /**
     * Truncates toward zero: 10 at density 2.75 gives 27.5, which becomes 27.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_PLATFORM = "RETRO_PLATFORM"
        const val EXTRA_OPEN_SEARCH = "RETRO_OPEN_SEARCH"

        // Process-wide and outlives this activity, so reopening the screen shows the last list at
        // once. Written only with normalized lists; onCreate treats an empty one as absent.
        @Volatile
        private var cachedPlatforms: List<RetroPlatform>? = null
    }
}

/**
 * Trims, lowercases, removes diacritics via NFD decomposition, and turns every run of
 * non-alphanumerics into one space. For example, "  Sony PlayStation® " becomes "sony
 * playstation", which maps to "ps1".
 */
fun retroPlatformKey(text: String): String? {
    val value = text.trim().lowercase()
        .let { raw -> Normalizer.normalize(raw, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "") }
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
    // The branches are tested top to bottom, and the first match wins. Unrecognized text returns
    // null, which callers treat as unsupported.
    return when {
        value in setOf(
            "ps1", "psx", "ps 1", "playstation", "playstation 1",
            "sony playstation", "sony playstation 1"
        ) -> "ps1"
        // The regex needs "snes" as a whole space-separated word, so "nintendo snes" matches but
        // "snesx" does not.
        value.contains("super nintendo") || Regex("(^| )snes( |$)").containsMatchIn(value) -> "snes"
        // Game Boy and Game Boy Color names, plus the whole-word abbreviations gb, gbc and gba,
        // all fall under the single "gba" key.
        value.contains("game boy advance") ||
            value.contains("game boy color") ||
            value in setOf(
                "gameboy advance", "gameboy color", "game boy", "gameboy",
                "game boy colour"
            ) ||
            Regex("(^| )(gba|gbc|gb)( |$)").containsMatchIn(value) -> "gba"
        // Substring checks, so "sega genesis" and "sega mega drive" both map to "megadrive".
        value.contains("mega drive") || value.contains("megadrive") || value.contains("genesis") -> "megadrive"
        else -> null
    }
}

/**
 * True exactly when the text maps to one of the four keys.
 */
fun String.isSupportedRetroPlatform(): Boolean = retroPlatformKey(this) != null
