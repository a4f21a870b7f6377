/*
 * Warms cover art for the Home tabs in the background. It reads a few cards per tab from the
 * showcase database, resolves a TMDB image for each, downloads it through Glide and records the
 * URL that worked, so preparedUrl can return it later. Work runs in two phases, with the start
 * tab's items first and a time budget on the first phase. A generation counter, bumped on a
 * restart and by cancel, stops stale runs from storing URLs or firing listeners. A signature of
 * catalog generation and database change version decides whether a running or finished run can be
 * reused.
 */
package com.galrebex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

/**
 * Pre-resolves TMDB and downloads the covers before the Home is drawn.
 */
object HomeArtworkPreloader {
    private const val TAG = "HomeArtworkPreloader"
    /**
     * The first bannerCount cards of a tab get backdrop = true; fallback is the raw catalog cover,
     * normalized later by resolveFallback.
     */
    private data class Item(
        val title: String,
        val mediaType: String,
        val backdrop: Boolean,
        val fallback: String?
    )

    /**
     * SupervisorJob keeps one failed run from cancelling the scope; IO suits download, which
     * blocks on future.get.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by synchronized(this). It is cleared on every new signature and drained, at most
     * once per generation, by notifyReady.
     */
    private val readyListeners = mutableListOf<() -> Unit>()

    @Volatile private var job: Job? = null
    /**
     * Each run captures this value; prepare and notifyReady compare against it under the lock and
     * drop results once it has moved on.
     */
    private var generation = 0
    @Volatile private var priorityReady = false
    private var signature: Pair<Long, Long>? = null

    /** Final URL per card, keyed by [requestKey] and read via [preparedUrl]. */
    @Volatile
    private var preparedUrls: Map<String, String> = emptyMap()

    fun hasPreparedFirstCards(): Boolean = priorityReady

    /**
     * Title is trimmed and lowercased, fallback kept verbatim: (" Matrix ", "movie", true, null)
     * gives "tmdb:movie:true:matrix:".
     */
    fun requestKey(title: String?, mediaType: String, backdrop: Boolean, fallback: String?): String {
        val t = title.orEmpty().trim().lowercase()
        return "tmdb:$mediaType:$backdrop:$t:${fallback.orEmpty()}"
    }

    fun preparedUrl(title: String?, mediaType: String, backdrop: Boolean, fallback: String?): String? =
        preparedUrls[requestKey(title, mediaType, backdrop, fallback)]

    fun start(context: Context, onPriorityReady: (() -> Unit)? = null) {
        val app = context.applicationContext
        val newSignature = DataHolder.catalogGeneration to ShowcaseDatabase.get(app).changeVersion()

        val gen = synchronized(this) {
            // The same catalog is already being prepared, so the callback joins that run instead
            // of restarting it.
            if (signature == newSignature && job?.isActive == true) {
                onPriorityReady?.let { cb ->
                    if (priorityReady) main.post { cb() } else readyListeners.add(cb)
                }
                return
            }
            // The run for this catalog has finished or paused with cards ready, so only the
            // callback is posted.
            if (signature == newSignature && priorityReady) {
                onPriorityReady?.let { cb -> main.post { cb() } }
                return
            }
            // New catalog or no usable run: drop the old job and its state and start a new
            // generation.
            job?.cancel()
            signature = newSignature
            priorityReady = false
            preparedUrls = emptyMap()
            readyListeners.clear()
            onPriorityReady?.let { readyListeners.add(it) }
            generation++
            generation
        }

        job = scope.launch {
            try {
                val byTab = collect(app)
                // Nothing to preload; the finally block still marks the run ready and wakes
                // listeners.
                if (byTab.values.none { it.isNotEmpty() }) return@launch

                val tabKey = MainStartTabManager.getStartTabKey(app)
                val (priority, rest) = HomePreloadPlan.partition(byTab, tabKey)
                val weak = DeviceMemory.isLowRam(app)
                // One semaphore serves both phases, so at most 1 (low RAM) or 3 items run at once.
                val permits = Semaphore(if (weak) 1 else 3)
                val budgetMs = if (weak) 20_000L else 30_000L

                // When the budget runs out, unfinished prepare calls are cancelled, and the cards
                // are reported ready with whatever URLs were stored.
                withTimeoutOrNull(budgetMs) {
                    // Phase 1 — resolve TMDB and download the cover (with the catalog fallback) within the budget
                    runBatch(priority, permits) { prepare(app, weak, gen, it) }
                    runBatch(rest, permits) { prepare(app, weak, gen, it) }
                }

                notifyReady(gen)

                // Phase 2 — unless RAM is low, download the TMDB covers again: priority first, then the rest
                if (!weak) {
                    runBatch(priority, permits) { item ->
                        val tmdb = resolveTmdb(app, item)
                        download(app, tmdb, weak)
                    }
                    runBatch(rest, permits) { item ->
                        val tmdb = resolveTmdb(app, item)
                        download(app, tmdb, weak)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being logged as a
                // failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Pré-carga parcial: ${e.message}")
            } finally {
                // Ensures waiters are released on failure or cancellation too, unless cancel has
                // already bumped the generation.
                notifyReady(gen)
            }
        }
    }

    /**
     * The done flag makes onDone run once, whichever of readiness, a fresh start or the timeout
     * comes first; every path calls finish on the main thread.
     */
    fun awaitPriority(context: Context, maxWaitMs: Long, onDone: () -> Unit) {
        var done = false
        fun finish() {
            if (done) return
            done = true
            onDone()
        }
        synchronized(this) {
            if (priorityReady) {
                main.post { finish() }
            } else {
                readyListeners.add { finish() }
            }
        }
        // No run is active and nothing is ready, so one is started here.
        if (job?.isActive != true && !priorityReady) {
            // start clears the listeners for a new signature, so it is handed the wait again.
            start(context) { finish() }
        }
        // Fallback so onDone runs even if readiness never arrives; a negative wait becomes 0.
        main.postDelayed({ finish() }, maxWaitMs.coerceAtLeast(0L))
    }

    fun cancel() {
        synchronized(this) {
            // Bumping the generation makes the cancelled job's pending prepare and notifyReady
            // calls no-ops.
            generation++
            signature = null
            priorityReady = false
            preparedUrls = emptyMap()
            readyListeners.clear()
            job?.cancel()
            job = null
        }
    }

    fun pauseForMemoryPressure() {
        val gen = synchronized(this) {
            // The generation stays the same, so notifyReady below still releases waiters. The
            // signature stays too, so a later start with the same catalog takes the already-ready
            // path.
            job?.cancel()
            generation
        }
        notifyReady(gen)
    }

    private fun notifyReady(gen: Int) {
        // Callbacks are copied and cleared under the lock, then run outside it on the main thread;
        // runCatching keeps one failing callback from skipping the others.
        val callbacks = synchronized(this) {
            if (gen != generation) return
            priorityReady = true
            val list = readyListeners.toList()
            readyListeners.clear()
            list
        }
        if (callbacks.isNotEmpty()) {
            main.post { callbacks.forEach { cb -> runCatching { cb() } } }
        }
    }

    private suspend fun runBatch(
        items: List<Item>,
        permits: Semaphore,
        block: suspend (Item) -> Unit
    ) = withContext(Dispatchers.IO) {
        // Every item gets its own async at once; the semaphore decides how many actually run.
        // ensureActive after acquiring a permit skips work once the scope is cancelled, and
        // awaitAll rethrows the first failure.
        items.map { item ->
            async {
                permits.withPermit {
                    ensureActive()
                    block(item)
                }
            }
        }.awaitAll()
    }

    private suspend fun resolveTmdb(context: Context, item: Item): String? =
        withTimeoutOrNull(4_000L) {
            // The resolver's callback is turned into a suspension; if 4 s pass, the result is
            // null. The isActive check ignores a callback that arrives after the timeout or a
            // second time.
            suspendCancellableCoroutine { cont ->
                TmdbArtworkResolver.resolve(
                    context,
                    item.title,
                    item.mediaType,
                    item.backdrop
                ) { url ->
                    if (cont.isActive) cont.resume(url)
                }
            }
        }

    /**
     * Blocks the calling thread for up to 3 s (low RAM) or 5 s. Success means a non-empty file
     * exists; clear releases the request in every case.
     */
    private fun download(context: Context, url: String?, weak: Boolean): Boolean {
        if (url.isNullOrBlank()) return false
        val future = Glide.with(context)
            .downloadOnly()
            .load(url)
            .priority(Priority.LOW)
            .submit()
        return try {
            val file = future.get(if (weak) 3L else 5L, TimeUnit.SECONDS)
            file != null && file.exists() && file.length() > 0L
        } catch (_: Exception) {
            false
        } finally {
            Glide.with(context).clear(future)
        }
    }

    private suspend fun prepare(context: Context, weak: Boolean, gen: Int, item: Item) {
        val fallback = resolveFallback(context, item.fallback)
        // On low RAM this 850 ms limit cuts in before resolveTmdb's own 4 s timeout.
        val tmdb = withTimeoutOrNull(if (weak) 850L else 4_000L) {
            resolveTmdb(context, item)
        }
        // Downloaded TMDB first; otherwise the catalog cover; finally the TMDB URL even without a download.
        val chosen = when {
            download(context, tmdb, weak) -> tmdb
            download(context, fallback, weak) -> fallback
            tmdb != null -> tmdb
            else -> fallback
        } ?: return
        synchronized(this) {
            if (gen != generation) return
            // A new map replaces the old one, so readers of the volatile field always see a
            // complete snapshot.
            preparedUrls = preparedUrls + (requestKey(
                item.title, item.mediaType, item.backdrop, item.fallback
            ) to chosen)
        }
    }

    private fun collect(context: Context): Map<String, List<Item>> {
        val db = ShowcaseDatabase.get(context)
        // Insertion order is kept; the keys are the tab keys that HomePreloadPlan.partition
        // matches against the start tab.
        return linkedMapOf(
            "filmes" to collectItems(db, "movies", "movie", bannerCount = 4, cardCount = 6),
            "series" to collectItems(db, "series", "tv", bannerCount = 1, cardCount = 3),
            "kids" to collectItems(db, "kids", "movie", bannerCount = 1, cardCount = 7),
            "novelas" to collectItems(db, "novelas", "tv", bannerCount = 1, cardCount = 3),
            "anime" to collectItems(db, "anime", "tv", bannerCount = 0, cardCount = 4)
        )
    }

    /**
     * Example for "movies": the first 6 cards, the first 4 of them as backdrops. The filter runs
     * after indexing, so dropping an empty card does not shift the backdrop flags.
     */
    private fun collectItems(
        db: ShowcaseDatabase,
        tab: String,
        mediaType: String,
        bannerCount: Int,
        cardCount: Int
    ): List<Item> =
        db.loadTab(tab).take(cardCount).mapIndexed { index, card ->
            Item(
                title = card.name,
                mediaType = mediaType,
                backdrop = index < bannerCount,
                fallback = card.coverUrl
            )
        }.filter { it.title.isNotBlank() || !it.fallback.isNullOrBlank() }

    /** Normalizes the catalog cover to an absolute URL; relative paths use the saved Xtream DNS. */
    private fun resolveFallback(context: Context, source: String?): String? {
        // Escaped slashes and spaces are repaired first: "images\/a b.jpg" becomes
        // "images/a%20b.jpg", and with a saved DNS value D it resolves to "D/images/a%20b.jpg".
        val raw = source.orEmpty().trim().replace("\\/", "/").replace(" ", "%20")
        if (raw.isBlank() || raw.equals("null", true) || raw.equals("undefined", true)) return null
        if (raw.startsWith("https://", true) || raw.startsWith("http://", true)) return raw
        // A protocol-relative path is forced to https.
        if (raw.startsWith("//")) return "https:$raw"
        val dns = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            .getString("DNS", "")
            .orEmpty()
            .trim()
            .trimEnd('/')
        // Without a saved DNS, a relative path cannot be made absolute.
        if (dns.isBlank()) return null
        // A relative path is only accepted if it starts with a slash or a known folder prefix;
        // anything else yields null.
        return when {
            raw.startsWith("/") -> "$dns$raw"
            raw.startsWith("images/", true) ||
                raw.startsWith("image/", true) ||
                raw.startsWith("poster/", true) ||
                raw.startsWith("posters/", true) ||
                raw.startsWith("series/", true) ||
                raw.startsWith("uploads/", true) ||
                raw.startsWith("media/", true) -> "$dns/$raw"
            else -> null
        }
    }
}
