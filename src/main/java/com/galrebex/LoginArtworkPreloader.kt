/*
 * Warms the login screen's artwork. It reads a cached trending movie list from shared preferences
 * and refreshes it from the TMDB trending endpoint when the list is empty or older than six hours.
 * It then downloads a deduplicated set of banner, card and poster URLs through Glide with limited
 * parallelism. start runs at most one background job at a time, and await registers a main-thread
 * callback that fires when markReady runs or after a timeout, whichever comes first. The ready
 * flag and listener list are shared with the IO coroutine and are changed under synchronized on
 * this object.
 */
package com.galrebex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Preloads trending movie artwork for the login screens into Glide's disk cache and keeps
 * the trending list in shared preferences.
 */
object LoginArtworkPreloader {

    private const val TAG = "LoginArtworkPreloader"
    private const val PREFS = "LOGIN_ARTWORK_CACHE"
    private const val KEY_JSON = "TRENDING_JSON"
    private const val KEY_SAVED_AT = "SAVED_AT"
    private const val KEY_IMAGES_READY = "IMAGES_READY"
    private const val REFRESH_MS = 6L * 60 * 60 * 1000 // re-fetch trending at most every 6h

    /**
     * SupervisorJob means a failed warm-up does not cancel the scope, so later start calls can
     * still launch new jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var job: Job? = null
    @Volatile private var ready = false
    /**
     * ArrayList is not thread-safe, so every read and write happens inside synchronized(this).
     */
    private val listeners = ArrayList<() -> Unit>()

    /** Backdrop URL sized for the device's memory tier. */
    fun bannerUrl(context: Context, path: String?): String {
        // Very-low-RAM devices get the smaller w780 backdrop instead of w1280.
        val size = if (DeviceMemory.isVeryLowRam(context)) "w780" else "w1280"
        return "https://image.tmdb.org/t/p/$size${path.orEmpty()}"
    }

    fun cardUrl(context: Context, path: String?): String {
        val size = if (DeviceMemory.isVeryLowRam(context)) "w500" else "w780"
        return "https://image.tmdb.org/t/p/$size${path.orEmpty()}"
    }

    fun posterUrl(context: Context, path: String?): String {
        // Posters check the broader low-RAM tier rather than the very-low tier used for backdrops.
        val size = if (DeviceMemory.isLowRam(context)) "w342" else "w500"
        return "https://image.tmdb.org/t/p/$size${path.orEmpty()}"
    }

    /** Usable movies from the cached trending list (empty if nothing was saved yet). */
    fun cached(context: Context): List<TmdbMovie> {
        return try {
            val json = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null) ?: return emptyList()
            val type = object : TypeToken<List<TmdbMovie>>() {}.type
            (Gson().fromJson<List<TmdbMovie>>(json, type)).orEmpty().filter { usable(it) }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** True once the artwork has been fully warmed and cached movies are available. */
    fun hasWarmCache(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IMAGES_READY, false) && cached(context).isNotEmpty()
    }

    /**
     * A movie with a title but blank backdrop and poster paths is rejected, because it has no
     * image to show.
     */
    fun usable(m: TmdbMovie): Boolean =
        m.displayTitle().isNotBlank() && !(m.backdrop_path.isNullOrBlank() && m.poster_path.isNullOrBlank())

    /** Persists up to 20 usable movies together with the save time. */
    fun save(context: Context, movies: List<TmdbMovie>) {
        val safe = movies.filter { usable(it) }.take(20)
        // If nothing is usable, the previous list and timestamp stay untouched, so the next start
        // still sees stale data and fetches again.
        if (safe.isEmpty()) return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, Gson().toJson(safe))
            .putLong(KEY_SAVED_AT, System.currentTimeMillis())
            .apply()
    }

    /** Starts warming unless a warm-up is already running. */
    fun start(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            // The check and the reset of ready happen under one lock, so a second caller sees the
            // running job and returns.
            if (job?.isActive == true) return
            ready = false
        }
        job = scope.launch {
            try {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                var movies = cached(app)
                // With no saved time the default of 0 makes the list count as stale.
                val stale = System.currentTimeMillis() - prefs.getLong(KEY_SAVED_AT, 0L) > REFRESH_MS
                if (movies.isEmpty() || stale) {
                    // A failed fetch returns null and keeps the old cached list, even if it is
                    // stale.
                    fetchTrending()?.let { fetched ->
                        if (fetched.isNotEmpty()) { save(app, fetched); movies = cached(app) }
                    }
                }
                // The finally block still calls markReady, so waiters are released even when there
                // is nothing to warm.
                if (movies.isEmpty()) return@launch

                val low = DeviceMemory.isVeryLowRam(app)
                val posterCount = if (low) 7 else 10
                val targets = LinkedHashSet<String>() // dedupe so backdrops aren't downloaded twice
                // On a normal device with three movies, all three get a banner URL and the second
                // and third also get a card URL, for up to five backdrop targets.
                movies.take(if (low) 2 else 3).forEachIndexed { i, m ->
                    targets.add(bannerUrl(app, m.backdrop_path ?: m.poster_path))
                    if (i > 0) targets.add(cardUrl(app, m.backdrop_path ?: m.poster_path))
                }
                // The set keeps insertion order, so posters are queued after the backdrops.
                movies.filter { !it.poster_path.isNullOrBlank() }.take(posterCount).forEach {
                    targets.add(posterUrl(app, it.poster_path))
                }

                // The semaphore lets at most 2 or 4 blocking downloads run at once.
                val cap = Semaphore(if (low) 2 else 4)
                targets.map { url ->
                    async { cap.acquire(); try { download(app, url) } finally { cap.release() } }
                }.awaitAll()
                // download swallows its own errors, so this flag is set after every attempt
                // finishes, even if some images failed.
                prefs.edit().putBoolean(KEY_IMAGES_READY, true).apply()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "preload: ${e.message}")
            } finally {
                markReady()
            }
        }
    }

    /** Invoke [onDone] once warmed, or after [maxWaitMs] — whichever comes first (main thread). */
    fun await(context: Context, maxWaitMs: Long, onDone: () -> Unit) {
        var fired = false
        // fired needs no lock because every fire call is posted to the main looper.
        fun fire() { if (!fired) { fired = true; onDone() } }
        val alreadyDone = synchronized(this) {
            // If ready is set but a new job is active, the caller waits for that job.
            if (ready && job?.isActive != true) true else { listeners.add { fire() }; false }
        }
        if (alreadyDone) { main.post { fire() }; return }
        if (job?.isActive != true) start(context)
        // This timeout fallback calls fire, which does nothing if the listener has already fired,
        // and the reverse also holds.
        main.postDelayed({ fire() }, maxWaitMs)
    }

    private fun markReady() {
        val pending: List<() -> Unit>
        synchronized(this) {
            ready = true
            pending = listeners.toList()
            listeners.clear()
        }
        // runCatching around each callback keeps one throwing listener from stopping the rest.
        if (pending.isNotEmpty()) main.post { pending.forEach { runCatching { it.invoke() } } }
    }

    private fun fetchTrending(): List<TmdbMovie>? {
        return runCatching {
            val api = Retrofit.Builder()
                .baseUrl("https://api.themoviedb.org/3/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TmdbApiService::class.java)
            // execute blocks, which is acceptable only because start calls this on the IO
            // dispatcher.
            val resp = api.getTrendingWeek(TmdbConfig.API_KEY).execute()
            if (resp.isSuccessful) resp.body()?.results else null
        }.getOrNull()
    }

    private fun download(app: Context, url: String) {
        Glide.with(app).downloadOnly().load(url).priority(Priority.HIGH)
            .submit().also { t ->
                try { t.get(12, TimeUnit.SECONDS) } catch (_: Exception) {} finally {
                    runCatching { Glide.with(app).clear(t) }
                }
            }
    }
}
