/*
 * Keeps the Home's trending movie and series covers in memory as a versioned snapshot, seeds it
 * from SharedPreferences on warm-up and revalidates it by fetching both lists in parallel. refresh
 * decides under one lock whether to fetch, with a 30-minute window after success and a 30-second
 * gap between attempts, and queues callers' callbacks while a fetch runs. A new snapshot is
 * published once both answers arrive or a 12-second timeout fires. Only a fetch where both lists
 * came back non-empty is saved to disk and restarts the window. Image prefetching runs on an IO
 * scope, and a counter of unfinished batches feeds isPrepared.
 */
package com.galrebex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Lightweight cache of the covers at the top of the Home.
 *
 * Keeps the last valid TMDB content across app launches while it tries to revalidate
 * in the background.
 */
object TrendingHomeCache {
    private const val TAG = "TrendingHomeCache"
    private const val DISK_PREFS = "trending_home_cache_v1"
    private const val DISK_SNAPSHOT = "snapshot"
    private const val DISK_SAVED_AT = "saved_at"
    /**
     * TTL_MS is 1,800,000 ms counted from the last success; RETRY_MS is 30,000 ms counted from the
     * last attempt, whether or not it succeeded.
     */
    private const val TTL_MS = 30L * 60L * 1000L
    private const val RETRY_MS = 30L * 1000L

    /**
     * Lists are null only in the initial version-0 snapshot. A disk restore sets version 1, and
     * each fetch completion adds 1.
     */
    data class Snapshot(
        val movies: List<TmdbMovie>?,
        val series: List<TmdbMovie>?,
        val version: Long
    )

    private data class Persisted(
        val movies: List<TmdbMovie> = emptyList(),
        val series: List<TmdbMovie> = emptyList()
    )

    /**
     * Guards fetching, succeededAt, attemptedAt, listeners, the batch counter and each replacement
     * of current.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private val imageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so snapshot() and isPrepared() can read it without taking the lock.
     */
    @Volatile
    private var current = Snapshot(null, null, 0L)

    @Volatile
    private var pendingArtworkBatches = 0
    private var fetching = false
    /**
     * Both hold elapsedRealtime values, and 0 means never.
     */
    private var succeededAt = 0L
    private var attemptedAt = 0L
    private val listeners = mutableListOf<() -> Unit>()

    fun snapshot(): Snapshot = current

    /**
     * Considers the content ready only once the data has arrived and the initial image batches
     * have finished.
     */
    fun isPrepared(): Boolean = current.version > 0L && pendingArtworkBatches == 0

    /**
     * Returns true while a fetch is running. For example, a success 10 minutes ago gives false,
     * while a failed attempt 45 s ago with no success gives true.
     */
    fun needsRefresh(): Boolean {
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            if (fetching) return true
            if (succeededAt != 0L && now - succeededAt < TTL_MS) return false
            if (attemptedAt != 0L && now - attemptedAt < RETRY_MS) return false
            return true
        }
    }

    /**
     * Restoring first lets refresh see a succeededAt set from a recent disk copy and skip the
     * network.
     */
    fun warmUp(context: Context) {
        val app = context.applicationContext
        restoreIfNeeded(app)
        refresh(context)
    }

    /**
     * onFinished always runs on the main thread. It is queued when a fetch is already running,
     * posted at once when the windows block a fetch, or queued for the fetch started here.
     */
    fun refresh(context: Context, onFinished: (() -> Unit)? = null) {
        val app = context.applicationContext
        synchronized(lock) {
            if (fetching) {
                onFinished?.let(listeners::add)
                return
            }
            val now = SystemClock.elapsedRealtime()
            // && binds tighter than ||, so either window on its own skips the fetch.
            if (succeededAt > 0L && now - succeededAt < TTL_MS ||
                attemptedAt > 0L && now - attemptedAt < RETRY_MS
            ) {
                onFinished?.let { mainHandler.post(it) }
                return
            }
            fetching = true
            attemptedAt = now
            onFinished?.let(listeners::add)
        }

        // These locals are shared by both fetch callbacks and the timeout. pending counts the two
        // answers, and completed lets only the first completion publish.
        var pending = 2
        var movies: List<TmdbMovie>? = null
        var series: List<TmdbMovie>? = null
        var completed = false

        // Example: movies arrive and pending drops from 2 to 1 with no publish; series then drop
        // it to 0 and the snapshot is published. A forced call skips the count, and every later
        // call sees completed and does nothing.
        fun finishOne(force: Boolean = false) {
            val callbacks = synchronized(lock) {
                if (completed) return@synchronized null
                if (!force) pending--
                if (!force && pending > 0) return@synchronized null
                completed = true
                val previous = current
                // A list that has not arrived, or came empty, keeps the previous one. The version
                // still increments, so a completion always publishes a new snapshot even when
                // nothing changed.
                val newMovies = movies?.takeIf { it.isNotEmpty() } ?: previous.movies ?: emptyList()
                val newSeries = series?.takeIf { it.isNotEmpty() } ?: previous.series ?: emptyList()
                current = Snapshot(newMovies, newSeries, previous.version + 1L)
                // A partial result is still published, but it neither restarts the TTL nor touches
                // the disk, so another attempt is allowed once RETRY_MS has passed.
                if (movies?.isNotEmpty() == true && series?.isNotEmpty() == true) {
                    succeededAt = SystemClock.elapsedRealtime()
                    persist(app, current)
                }
                fetching = false
                // The list is copied and cleared inside the lock so the callbacks run outside it.
                listeners.toList().also { listeners.clear() }
            }
            callbacks?.takeIf { it.isNotEmpty() }?.let { list ->
                mainHandler.post {
                    // runCatching keeps one failing callback from stopping the others.
                    list.forEach { runCatching { it() } }
                }
            }
        }

        // Ensures completion even if one of the fetches does not answer within 12 s.
        mainHandler.postDelayed({ finishOne(force = true) }, 12_000L)

        TmdbArtworkResolver.trendingMovies { fetched ->
            synchronized(lock) {
                // An answer that arrives after the timeout has completed the fetch is neither
                // stored nor prefetched.
                if (completed) return@trendingMovies
                movies = TrendingCardArtwork.usable(fetched, 4)
            }
            if (fetched.isNotEmpty()) {
                prefetchImages(app, TrendingCardArtwork.usable(fetched, 4), movies = true)
            }
            finishOne()
        }
        TmdbArtworkResolver.trendingSeries { fetched ->
            synchronized(lock) {
                if (completed) return@trendingSeries
                series = TrendingCardArtwork.usable(fetched, 1)
            }
            if (fetched.isNotEmpty()) {
                prefetchImages(app, TrendingCardArtwork.usable(fetched, 1), movies = false)
            }
            finishOne()
        }
    }

    /**
     * Does nothing once any snapshot exists, so a later warmUp never overwrites fresher data.
     */
    private fun restoreIfNeeded(context: Context) {
        synchronized(lock) {
            if (current.version > 0L) return
            val prefs = context.getSharedPreferences(DISK_PREFS, Context.MODE_PRIVATE)
            // A missing key becomes an empty string, which then fails the parse check below.
            val raw = prefs.getString(DISK_SNAPSHOT, null).orEmpty()
            val savedAt = prefs.getLong(DISK_SAVED_AT, 0L)
            // On an empty/corrupt payload Gson may return null despite the non-null types
            // of Persisted — hence the check below.
            val parsed = runCatching { gson.fromJson(raw, Persisted::class.java) }.getOrNull()
            if (parsed != null && (parsed.movies.isNotEmpty() || parsed.series.isNotEmpty())) {
                current = Snapshot(parsed.movies, parsed.series, 1L)
                // savedAt is wall-clock time, and a negative age is rejected. succeededAt is set
                // to now, so a copy saved 20 minutes ago still counts as fresh for a full 30
                // minutes from the restore.
                if (savedAt > 0L && System.currentTimeMillis() - savedAt in 0 until TTL_MS) {
                    succeededAt = SystemClock.elapsedRealtime()
                }
            }
        }
    }

    /**
     * Runs inside the lock. apply writes asynchronously, and runCatching swallows any failure,
     * leaving the previous copy in place.
     */
    private fun persist(context: Context, snapshot: Snapshot) {
        runCatching {
            context.getSharedPreferences(DISK_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(DISK_SNAPSHOT, gson.toJson(Persisted(snapshot.movies.orEmpty(), snapshot.series.orEmpty())))
                .putLong(DISK_SAVED_AT, System.currentTimeMillis())
                .apply()
        }
    }

    private fun prefetchImages(context: Context, items: List<TmdbMovie>, movies: Boolean) {
        // The counter is raised before launch so isPrepared turns false immediately rather than
        // when the coroutine starts.
        synchronized(lock) { pendingArtworkBatches++ }
        imageScope.launch {
            try {
                val urls = items.mapIndexedNotNull { index, item ->
                    // The second argument is true for every series and, among the movies, only for the fourth.
                    TrendingCardArtwork.url(item, !movies || index == 3)
                }.distinct()

                // Short batches avoid a burst of downloads all at once.
                val chunkSize = if (DeviceMemory.isLowRam(context)) 1 else 2
                // Batches run one after another while the URLs inside a batch download in
                // parallel. For example, 5 URLs with a chunk size of 2 give batches of 2, 2 and 1.
                for (batch in urls.chunked(chunkSize)) {
                    batch.map { url ->
                        async {
                            val target = try {
                                Glide.with(context)
                                    .downloadOnly()
                                    .load(url)
                                    .priority(Priority.NORMAL)
                                    .submit()
                            } catch (e: Exception) {
                                Log.d(TAG, "Não iniciou pré-carga: ${e.message}")
                                null
                            }
                            try {
                                // Blocks this coroutine for at most 4 s per image, so one slow
                                // download delays only its own batch.
                                target?.get(4, TimeUnit.SECONDS)
                            } catch (_: Exception) {
                                // A single image must not block the others.
                            } finally {
                                // Releases the target after every wait, whether it finished,
                                // failed or timed out.
                                target?.let { Glide.with(context).clear(it) }
                            }
                        }
                    }.awaitAll()
                }
            } finally {
                // In finally so the counter drops even on exceptions or cancellation; otherwise
                // isPrepared could stay false forever.
                synchronized(lock) { pendingArtworkBatches-- }
            }
        }
    }
}
