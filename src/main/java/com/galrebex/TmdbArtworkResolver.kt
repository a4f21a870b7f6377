/*
 * Resolves poster, backdrop and title-logo image URLs for a free-text title by searching TMDB
 * through a lazily built Retrofit client, and also fetches trending movie and series lists. Each
 * artwork lookup checks a memory map first, then SharedPreferences, then the network, and writes
 * results back to both layers. A NEGATIVE sentinel marks "looked up, nothing found" and is turned
 * into null before any callback sees it. Concurrent lookups for one key are coalesced: the first
 * caller sends the request, later callers queue in an in-flight list, and complete or
 * finishTitleLogo drains that list. Network callbacks are posted to the main looper, but cache
 * hits call back synchronously on the caller's thread.
 */
package com.galrebex

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

object TmdbArtworkResolver {
    private const val PREFS = "TMDB_ARTWORK_CACHE_V3"
    private const val TITLE_LOGO_PREFS = "TMDB_TITLE_LOGO_V1"
    /**
     * Stored in place of a URL so a title with no artwork is not searched again. Callers never
     * receive it.
     */
    private const val NEGATIVE = "__NONE__"
    /**
     * 24 h × 60 min × 60 s × 1000 = 86,400,000 ms, the age after which resolve searches again for
     * a cached entry.
     */
    private const val REFRESH_AFTER_MS = 24L * 60L * 60L * 1000L

    private val api: TmdbApiService by lazy {
        // Caps this client at two concurrent TMDB requests. Further enqueued calls wait in
        // OkHttp's queue.
        val dispatcher = Dispatcher().apply {
            maxRequests = 2
            maxRequestsPerHost = 2
        }
        val client = OkHttpClient.Builder().dispatcher(dispatcher).build()
        Retrofit.Builder()
            .baseUrl("https://api.themoviedb.org/3/")
            .client(client)
            // Callers bind views in the callbacks. Retrofit posts them to the main thread only when
            // it sees Dalvik, so this keeps them there on every host (Robolectric included).
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbApiService::class.java)
    }

    /**
     * Maps a cache key to a URL or NEGATIVE. memoryUpdatedAt holds when each entry was written,
     * and inFlight holds the callbacks waiting on an artwork request that is still running.
     */
    private val memory = ConcurrentHashMap<String, String>()
    private val memoryUpdatedAt = ConcurrentHashMap<String, Long>()
    private val inFlight = ConcurrentHashMap<String, MutableList<(String?) -> Unit>>()

    /**
     * Builds the comparison form of a title. For example, "Matrix (1999) 4K" loses its accents, is
     * lowercased, loses "4k", and has its punctuation collapsed into spaces, giving "matrix 1999".
     */
    private fun normalizeTitle(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .lowercase()
            .replace("\\b(4k|uhd|fhd|hd|1080p|720p|dublado|legendado|dual audio|dual)\\b".toRegex(), " ")
            .replace("[^a-z0-9]+".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
    }

    /**
     * Poster and backdrop lookups for one title get separate keys, e.g. ("Matrix (1999) 4K",
     * "Movie", true) gives "movie|b|matrix 1999".
     */
    private fun key(title: String, mediaType: String, preferBackdrop: Boolean): String {
        val kind = if (preferBackdrop) "b" else "p"
        return "${mediaType.lowercase()}|$kind|${normalizeTitle(title)}"
    }


    private fun imageUrl(result: TmdbMovie, preferBackdrop: Boolean): String? {
        val first = if (preferBackdrop) result.backdrop_path else result.poster_path
        val second = if (preferBackdrop) result.poster_path else result.backdrop_path
        // Falls back to the other image kind when the preferred path is null or blank, and returns
        // null only if both are missing.
        val path = first.takeIf { !it.isNullOrBlank() } ?: second.takeIf { !it.isNullOrBlank() } ?: return null
        // The size follows the preference, not the path used, so a backdrop request that falls
        // back to a poster still gets w1280.
        val size = if (preferBackdrop) "w1280" else "w780"
        return "https://image.tmdb.org/t/p/$size$path"
    }

    /**
     * Reads the cache only and never starts a request. A stored NEGATIVE returns null, the same as
     * a miss.
     */
    fun peekCached(context: Context, title: String?, mediaType: String, preferBackdrop: Boolean = false): String? {
        val clean = title.orEmpty().trim()
        if (clean.isBlank()) return null
        val cacheKey = key(clean, mediaType, preferBackdrop)
        // Copies a prefs hit into memory without a timestamp. resolve later reads the timestamp
        // from prefs instead.
        val value = memory[cacheKey] ?: context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(cacheKey, null)
            ?.also { memory[cacheKey] = it }
        return value.takeIf { it != NEGATIVE }
    }

    fun resolve(
        context: Context,
        title: String?,
        mediaType: String,
        preferBackdrop: Boolean = false,
        callback: (String?) -> Unit
    ) {
        val clean = title.orEmpty().trim()
        if (clean.isBlank()) {
            callback(null)
            return
        }
        val cacheKey = key(clean, mediaType, preferBackdrop)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // On a memory miss, the prefs value and its "<key>|updated" timestamp are both loaded into
        // memory.
        val cached = memory[cacheKey] ?: prefs.getString(cacheKey, null)?.also { value ->
            memory[cacheKey] = value
            memoryUpdatedAt[cacheKey] = prefs.getLong("$cacheKey|updated", 0L)
        }
        val updatedAt = memoryUpdatedAt[cacheKey] ?: prefs.getLong("$cacheKey|updated", 0L)
        if (cached != null) {
            callback(cached.takeIf { it != NEGATIVE })
            // Refreshes at most once a day per title.
            if (updatedAt > 0L && System.currentTimeMillis() - updatedAt < REFRESH_AFTER_MS) return
        }

        // During a refresh the caller already got the cached value, so it is called again only if
        // the result differs. For example, cached X then fetched X gives no second call, while
        // fetched Y gives callback(Y).
        val caller: (String?) -> Unit = { value ->
            if (cached == null || value != cached.takeIf { it != NEGATIVE }) callback(value)
        }
        // Only the first waiter for a key goes on to send the search. Later ones return here and
        // are served by complete.
        synchronized(inFlight) {
            val waiting = inFlight.getOrPut(cacheKey) { mutableListOf() }
            waiting.add(caller)
            if (waiting.size > 1) return
        }

        // The search uses the cleaned title, while the year comes from the raw text, e.g. "Matrix
        // (1999) 4K" searches "Matrix" with year "1999".
        val query = cleanSearchTitle(clean)
        val year = extractYear(clean)
        api.searchMulti(TmdbConfig.API_KEY, query).enqueue(object : Callback<TmdbResponse> {
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) {
                val wantedType = if (mediaType.equals("tv", true) || mediaType.equals("series", true)) "tv" else "movie"
                val target = normalizeTitle(query)
                // A non-2xx response (a rate limit, say) leaves no results and counts as a failure,
                // not as a real "no match".
                val results = response.body()?.results.orEmpty().filter { it.normalizedMediaType() == wantedType }

                // Match priority: same title and year, then same title, then either title
                // containing the other, then the first result of the wanted type.
                val match = results.firstOrNull { normalizeTitle(it.displayTitle()) == target && (year == null || it.displayYear() == year) }
                    ?: results.firstOrNull { normalizeTitle(it.displayTitle()) == target }
                    ?: results.firstOrNull { normalizeTitle(it.displayTitle()).contains(target) || target.contains(normalizeTitle(it.displayTitle())) }
                    ?: results.firstOrNull()
                val url = match?.let { imageUrl(it, preferBackdrop) }
                // A successful search with no image persists NEGATIVE. A non-2xx response passes
                // false, so prefs are left untouched.
                complete(context, cacheKey, url, response.isSuccessful)
            }

            // A network failure is not written to prefs. Memory keeps the cached URL, or NEGATIVE
            // when there is none, with a fresh timestamp, so this process will not retry the
            // title for 24 hours.
            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) = complete(context, cacheKey, null, false)
        })
    }

    private fun complete(context: Context, key: String, url: String?, persistNegative: Boolean = true) {
        // A failed lookup keeps the URL already cached for the key.
        val value = url ?: memory[key]?.takeUnless { persistNegative } ?: NEGATIVE
        memory[key] = value
        memoryUpdatedAt[key] = System.currentTimeMillis()
        // Prefs are written only for a found URL or a real "no match". A failure changes memory
        // alone.
        if (url != null || persistNegative) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .putLong("$key|updated", System.currentTimeMillis())
                .apply()
        }
        // The waiters are removed under the same lock that resolve uses to add them, so a caller
        // that arrives after this point starts a new request.
        val callbacks = synchronized(inFlight) {
            inFlight.remove(key).orEmpty().toList()
        }
        callbacks.forEach { it(value.takeIf { v -> v != NEGATIVE }) }
    }

    fun load(context: Context, title: String?, mediaType: String, fallbackUrl: String?, imageView: ImageView, preferBackdrop: Boolean = false) {
        // The tag identifies the current binding. If the view is reused for another title before
        // the lookup returns, the check in the callback drops the stale URL.
        val id = "${key(title.orEmpty(), mediaType, preferBackdrop)}|${fallbackUrl.orEmpty()}"
        imageView.tag = id
        // A supplied fallback URL always wins, and TMDB is not consulted at all.
        if (!fallbackUrl.isNullOrBlank()) {
            SafeImageLoader.load(context, fallbackUrl, imageView, width = 300, height = 450)
            return
        }
        resolve(context, title, mediaType, preferBackdrop) { url ->
            if (imageView.tag == id && !url.isNullOrBlank()) {
                // Skips loading into views of a finishing or destroyed Activity.
                if (context is Activity && (context.isFinishing || context.isDestroyed)) return@resolve
                SafeImageLoader.load(context, url, imageView, width = 300, height = 450, animate = true)
            }
        }
    }

    /**
     * Removes bracketed and parenthesised text, quality and language tags, and a trailing year.
     * For example, "Duna - 2021" becomes "Duna". If nothing is left, the trimmed raw title is
     * used.
     */
    private fun cleanSearchTitle(raw: String): String =
        raw.replace("\\[[^\\]]*\\]".toRegex(), " ")
            .replace("\\([^)]*\\)".toRegex(), " ")
            .replace("(?i)\\b(4k|uhd|fhd|hd|sd|1080p|720p|dublado|legendado|dual audio|dual|nacional|leg|dub)\\b".toRegex(), " ")
            .replace("[-|:]\\s*(19|20)\\d{2}\\s*$".toRegex(), " ")
            .replace("\\s+(19|20)\\d{2}\\s*$".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
            .ifBlank { raw.trim() }

    /**
     * Takes the last 19xx/20xx run, so "Blade Runner 2049 (1982)" gives "1982".
     */
    private fun extractYear(raw: String): String? =
        "(19|20)\\d{2}".toRegex().findAll(raw).lastOrNull()?.value

    private val titleLogoMemory = ConcurrentHashMap<String, String>()
    /**
     * A plain HashMap, used only inside synchronized(logoInFlight).
     */
    private val logoInFlight = HashMap<String, MutableList<(String?) -> Unit>>()

    /**
     * Looks up the title logo on TMDB, preferring pt, then en, and finally the highest
     * rated one. SVG is always ignored. Without a matching title, returns null.
     */
    fun resolveTitleLogo(context: Context, title: String?, mediaType: String, callback: (String?) -> Unit) {
        val clean = title.orEmpty().trim()
        if (clean.isBlank()) { callback(null); return }
        val typePath = if (mediaType.equals("tv", true) || mediaType.equals("series", true)) "tv" else "movie"
        val query = cleanSearchTitle(clean)
        val target = normalizeTitle(query)
        val year = extractYear(clean)
        // The key includes the year, so a remake with the same name is cached separately.
        val cacheKey = "$typePath|$target|${year.orEmpty()}"

        // Checks memory, then the logo prefs, then the details screen's cache, before going to the
        // network.
        titleLogoMemory[cacheKey]?.let { cached -> callback(cached.takeIf { it != NEGATIVE }); return }
        val prefs = context.applicationContext.getSharedPreferences(TITLE_LOGO_PREFS, Context.MODE_PRIVATE)
        prefs.getString(cacheKey, null)?.let { persisted ->
            titleLogoMemory[cacheKey] = persisted
            callback(persisted.takeIf { it != NEGATIVE })
            return
        }
        // Reuses artwork already cached by the details screen so TMDB is not queried again.
        context.applicationContext.getSharedPreferences("TMDB_DETAIL_ART_V1", Context.MODE_PRIVATE)
            .getString(cacheKey, null)?.let { detail ->
                val reused = detail.split("\t").getOrNull(1)?.takeIf { it.isNotBlank() }
                if (reused != null) {
                    titleLogoMemory[cacheKey] = reused
                    prefs.edit().putString(cacheKey, reused).apply()
                    callback(reused)
                    return
                }
            }
        synchronized(logoInFlight) {
            val waiting = logoInFlight.getOrPut(cacheKey) { mutableListOf() }
            waiting.add(callback)
            if (waiting.size > 1) return
        }

        val searchCall = if (typePath == "tv") {
            api.searchTv(TmdbConfig.API_KEY, query)
        } else {
            api.searchMovie(TmdbConfig.API_KEY, query)
        }
        searchCall.enqueue(object : Callback<TmdbResponse> {
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) {
                // Failed or empty responses are not cached, so the next call retries. A search
                // with no match is cached as NEGATIVE permanently.
                if (!response.isSuccessful || response.body() == null) { finishTitleLogo(context, cacheKey, null, false); return }
                val results = response.body()?.results.orEmpty()
                val match = results.firstOrNull { normalizeTitle(it.displayTitle()) == target && (year == null || it.displayYear() == year) }
                    ?: results.firstOrNull { normalizeTitle(it.displayTitle()) == target }
                    ?: results.firstOrNull { target.isNotBlank() && normalizeTitle(it.displayTitle()).contains(target) }
                // A result without a usable id cannot be used for the images request, so it is
                // cached as NEGATIVE like no match.
                if (match == null || match.id <= 0) { finishTitleLogo(context, cacheKey, null); return }

                api.getImages(typePath, match.id, TmdbConfig.API_KEY).enqueue(object : Callback<TmdbImagesResponse> {
                    override fun onResponse(call: Call<TmdbImagesResponse>, response: Response<TmdbImagesResponse>) {
                        if (!response.isSuccessful || response.body() == null) { finishTitleLogo(context, cacheKey, null, false); return }
                        // Ignores logos without a path and SVG ones.
                        val logos = response.body()?.logos.orEmpty().filter { !it.file_path.isNullOrBlank() && !it.file_path.endsWith(".svg", true) }
                        // Order "pt → en → no language", otherwise the highest rated among all.
                        val best = sequenceOf("pt", "en", null)
                            .mapNotNull { lang -> logos.filter { it.iso_639_1 == lang }.maxByOrNull { it.vote_average ?: 0.0 } }
                            .firstOrNull() ?: logos.maxByOrNull { it.vote_average ?: 0.0 }
                        val logoUrl = best?.file_path?.let { "${TmdbConfig.IMAGE_BASE_W500}$it" }
                        finishTitleLogo(context, cacheKey, logoUrl)
                    }

                    override fun onFailure(call: Call<TmdbImagesResponse>, t: Throwable) { finishTitleLogo(context, cacheKey, null, false) }
                })
            }

            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) { finishTitleLogo(context, cacheKey, null, false) }
        })
    }

    /**
     * cacheResult false (failures) leaves both caches alone so a later call retries. Waiters
     * always get url, which is null for both a miss and a failure.
     */
    private fun finishTitleLogo(context: Context, key: String, url: String?, cacheResult: Boolean = true) {
        if (cacheResult) {
            val value = url ?: NEGATIVE
            titleLogoMemory[key] = value
            context.applicationContext.getSharedPreferences(TITLE_LOGO_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
        }
        val callbacks = synchronized(logoInFlight) {
            logoInFlight.remove(key).orEmpty().toList()
        }
        callbacks.forEach { it(url) }
    }

    fun trendingMovies(callback: (List<TmdbMovie>) -> Unit) {
        api.getTrendingMovies(TmdbConfig.API_KEY).enqueue(object : Callback<TmdbResponse> {
            // A non-2xx response and a network failure both yield an empty list, so callers cannot
            // tell them apart from an empty result.
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) = callback(response.body()?.results.orEmpty())
            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) = callback(emptyList())
        })
    }

    fun trendingSeries(callback: (List<TmdbMovie>) -> Unit) {
        api.getTrendingSeries(TmdbConfig.API_KEY).enqueue(object : Callback<TmdbResponse> {
            override fun onResponse(call: Call<TmdbResponse>, response: Response<TmdbResponse>) = callback(response.body()?.results.orEmpty())
            override fun onFailure(call: Call<TmdbResponse>, t: Throwable) = callback(emptyList())
        })
    }
}
