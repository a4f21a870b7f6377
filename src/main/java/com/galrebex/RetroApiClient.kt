/*
 * Wraps a games web API for the retro section: JSON calls for platforms, paged game lists and
 * single games, plus ROM downloads to app storage. Each public method enqueues an OkHttp call
 * through requestJson or downloadRom, parses the body on OkHttp's thread or on the main thread,
 * and hands every result to its callback on the main looper. Auth headers come from RetroApiConfig
 * and are attached per request. One cached JSON client is shared by all instances, and each
 * instance derives its own download client from it.
 */
package com.galrebex

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class RetroApiClient(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val client: OkHttpClient = jsonClient(context)
    /**
     * Derived from the shared client, so it reuses that client's settings, but with a longer read
     * timeout and a call timeout of 0, which OkHttp treats as no overall limit, so large ROMs are
     * not cut off.
     */
    private val downloadClient: OkHttpClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    fun getPlatforms(onResult: (Result<List<RetroPlatform>>) -> Unit) {
        requestJson("api/platforms") { result ->
            main.post {
                onResult(result.mapCatching { root ->
                    val data = root.optJSONArray("data") ?: JSONArray()
                    buildList<RetroPlatform> {
                        for (index in 0 until data.length()) {
                            val item = data.optJSONObject(index) ?: continue
                            add(RetroPlatform(item.optInt(""), item.optString("name"), item.optString("slug"), item.optString("short_name"), item.optString("emulator_core"), item.optInt("game_count")))
                        }
                    }
                })
            }
        }
    }

    /**
     * Returns the Call so the caller can cancel it. Page is raised to at least 1 and limit clamped
     * to 1..80, and a platform of "all" or blank sends no filter.
     */
    fun getGamesPage(platform: String? = null, search: String? = null, page: Int = 1, limit: Int = 28, onResult: (Result<RetroGamesPage>) -> Unit): Call {
        val safePage = page.coerceAtLeast(1); val safeLimit = limit.coerceIn(1, 80)
        val params = mutableListOf("page=$safePage", "limit=$safeLimit", "compact=1")
        if (!platform.isNullOrBlank() && platform != "all") params.add("platform=${encode(platform)}")
        if (!search.isNullOrBlank()) params.add("search=${encode(search)}")
        return requestJson("api/games?${params.joinToString("&")}") { result ->
            val parsed = result.mapCatching { root ->
                val data = root.optJSONArray("data") ?: JSONArray()
                val games = List(data.length()) { i -> data.optJSONObject(i)?.let(::parseGame) }.filterNotNull()
                val pagination = root.optJSONObject("pagination")
                // Each pagination field falls back to the request's own values or the parsed count
                // when the object or key is absent, so a bare data array reads as one complete
                // page.
                RetroGamesPage(games, pagination?.optInt("page", safePage) ?: safePage, pagination?.optInt("limit", safeLimit) ?: safeLimit, pagination?.optInt("total", games.size) ?: games.size, pagination?.optInt("total_pages", 1) ?: 1, pagination?.optBoolean("has_next", false) ?: false)
            }
            main.post { onResult(parsed) }
        }
    }

    /**
     * Collects all pages into one list by chaining page requests through their callbacks. Each
     * next call starts from a main-thread callback, so the stack does not deepen as pages are
     * added.
     */
    fun getGames(platform: String? = null, search: String? = null, page: Int = 1, limit: Int = 200, maxPages: Int = 30, onResult: (Result<List<RetroGame>>) -> Unit) {
        val result = ArrayList<RetroGame>(); val maxTotalPages = maxPages.coerceIn(1, 30)
        // Fetches pages one after another until the last page or the page cap is reached
        fun next(current: Int) {
            getGamesPage(platform, search, current, limit.coerceIn(1, 80)) { response ->
                response.onSuccess { pageResult ->
                    result.addAll(pageResult.games)
                    // Counts pages from the starting page. With page=3 and maxPages=2, page 3
                    // counts 1 and continues, page 4 counts 2 and stops. The first failure ends
                    // the whole fetch, and pages already collected are dropped.
                    if (pageResult.hasNext && (current - page + 1) < maxTotalPages) next(current + 1) else onResult(Result.success(result))
                }.onFailure { onResult(Result.failure(it)) }
            }
        }
        next(page.coerceAtLeast(1))
    }

    fun getGame(slug: String, onResult: (Result<RetroGame>) -> Unit) {
        requestJson("api/games/${encodePath(slug)}") { result -> main.post { onResult(result.mapCatching { root -> parseGame(root.optJSONObject("data") ?: throw IOException("Jogo não encontrado")) }) } }
    }

    /**
     * Returns null when there is no URL, with the failure still posted. Otherwise it returns the
     * Call, which the caller can cancel.
     */
    fun downloadRom(game: RetroGame, onProgress: ((Long, Long) -> Unit)? = null, onResult: (Result<File>) -> Unit): Call? {
        if (game.downloadUrl.isBlank()) { main.post { onResult(Result.failure(IOException("ROM indisponível para este jogo"))) }; return null }
        val req = Request.Builder().url(game.downloadUrl).header("Accept", "application/octet-stream").header("User-Agent", "GalreBex-Retro/1.0")
        // Token headers are added only for URLs on the API host, so download URLs on other hosts
        // get no credentials.
        if (game.downloadUrl.startsWith("https://games-api.example/", true)) applyApiAuth(req)
        val requestCall = downloadClient.newCall(req.build())
        requestCall.enqueue(object : Callback {
            // Cancelled calls report nothing, so a caller that cancels gets no callback.
            override fun onFailure(call: Call, e: IOException) { if (!call.isCanceled()) main.post { onResult(Result.failure(e)) } }
            override fun onResponse(call: Call, response: Response) {
                response.use { resp -> try { fetchRom(call, resp, game, onProgress, onResult) } catch (e: Exception) { if (!call.isCanceled()) main.post { onResult(Result.failure(e)) } } }
            }
        }); return requestCall
    }

    /**
     * Runs on OkHttp's thread, and every callback it makes is posted to the main looper. Any
     * exception thrown here is reported by downloadRom's catch.
     */
    private fun fetchRom(call: Call, response: Response, game: RetroGame, onProgress: ((Long, Long) -> Unit)?, onResult: (Result<File>) -> Unit) {
        if (!response.isSuccessful) throw apiError(response)
        val body = response.body ?: throw IOException("Download vazio")
        val contentType = body.contentType()?.toString().orEmpty().lowercase()
        // An HTML or JSON body means an error page was served, and saving it would produce a
        // broken ROM file.
        if ("text/html" in contentType || "application/json" in contentType) throw IOException("Servidor retornou uma página/JSON em vez da ROM")
        // Hex SHA-256 of "platform:slug" gives each game its own fixed 64-character folder,
        // whatever characters the slug holds.
        val key = MessageDigest.getInstance("SHA-256").digest("${game.platform}:${game.slug}".toByteArray()).joinToString("") { "%02x".format(it) }
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val dir = File(root, "retro_v2/$key").apply { if (!exists()) mkdirs() }
        val name = resolveDownloadName(response, game); val output = File(dir, name); val length = body.contentLength()
        // Reuse an already downloaded ROM when its size matches the server's
        if (output.isFile && output.length() > 16L && (length <= 0L || output.length() == length)) {
            main.post { onProgress?.invoke(output.length(), if (length > 0L) length else output.length()); onResult(Result.success(output)) }
            return
        }
        // Data is written to a .part file and renamed only after the checks pass, so a partial
        // download never sits under the final name.
        val temp = File(dir, "$name.part")
        var copied = 0L; var lastProgressBytes = -1L; var lastProgressMs = 0L
        body.byteStream().use { input -> temp.outputStream().buffered(65536).use { out ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                if (call.isCanceled()) throw IOException("Download cancelado")
                val read = input.read(buffer); if (read < 0) break
                out.write(buffer, 0, read); copied += read
                val now = SystemClock.uptimeMillis()
                // Progress is throttled. A report needs either no earlier report or 256 KiB more
                // data since the last one, and also at least 180 ms since the last one.
                val shouldNotify = onProgress != null && (lastProgressBytes < 0L || copied - lastProgressBytes >= 256L * 1024L) && (now - lastProgressMs >= 180L)
                // The final chunk always reports when the total length is known, so the UI reaches
                // 100% even inside the throttle window.
                if (shouldNotify || (onProgress != null && length > 0L && copied >= length)) {
                    lastProgressBytes = copied; lastProgressMs = now; main.post { onProgress?.invoke(copied, length) }
                }
            }
        } }
        // A call cancelled after the loop deletes its partial file and posts nothing.
        if (call.isCanceled()) { temp.delete(); return }
        if (!temp.isFile || temp.length() <= 16L) throw IOException("ROM baixada está vazia")
        // Length -1 means the size is unknown, and the check is then skipped.
        if (length >= 0L && temp.length() != length) throw IOException("Download incompleto da ROM; tente novamente")
        // The old file is removed first because renameTo can fail when the target exists.
        if (output.exists()) output.delete(); if (!temp.renameTo(output)) throw IOException("Não foi possível finalizar a ROM")
        main.post { onProgress?.invoke(output.length(), if (length > 0L) length else output.length()); onResult(Result.success(output)) }
    }

    private fun requestJson(relative: String, callback: (Result<JSONObject>) -> Unit): Call {
        // Base and relative path are joined with exactly one slash, whatever slashes either side
        // carries.
        val url = "https://games-api.example/".trimEnd('/') + "/" + relative.trimStart('/')
        val request = Request.Builder().url(url).get().header("Accept", "application/json").header("User-Agent", "GalreBex-Retro/1.0")
        applyApiAuth(request)
        val requestCall = client.newCall(request.build())
        requestCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { if (!call.isCanceled()) callback(Result.failure(e)) }
            // The callback runs on OkHttp's thread, and callers post to main themselves. Non-2xx
            // responses, blank bodies and malformed JSON all become failures.
            override fun onResponse(call: Call, response: Response) { response.use { resp -> try { if (!resp.isSuccessful) throw apiError(resp); val text = resp.body?.string().orEmpty(); if (text.isBlank()) throw IOException("Resposta vazia da API"); callback(Result.success(JSONObject(text))) } catch (e: Exception) { callback(Result.failure(e)) } } }
        }); return requestCall
    }

    /**
     * Sends the same token under two header names. A blank token sends neither, and the request
     * still goes out.
     */
    private fun applyApiAuth(builder: Request.Builder) {
        val token = RetroApiConfig.token(context).trim()
        if (token.isBlank()) return
        builder.header("X-API-Token", token)
        builder.header("Authorization", "Bearer $token")
    }

    /**
     * This reads the body, so it must be the only consumer. A 401 gets a fixed message; otherwise
     * the JSON "message" is used, then "error", then the bare HTTP code.
     */
    private fun apiError(response: Response): IOException {
        val body = try { response.body?.string().orEmpty() } catch (e: Exception) { "" }
        val message = try { JSONObject(body).let { it.optString("message").ifBlank { it.optString("error") } } } catch (e: Exception) { "" }
        return IOException(if (response.code == 401) "API de jogos recusou o token (401)" else message.takeIf { it.isNotBlank() }?.let { "API ${response.code}: $it" } ?: "API retornou HTTP ${response.code}")
    }

    /**
     * has_download and has_video default to whether the matching URL is non-blank when the flags
     * are missing.
     */
    private fun parseGame(json: JSONObject) = RetroGame(json.optInt(""), json.optString("title"), json.optString("slug"), json.optString("short_description"), json.optString("description"), absolute(json.optString("cover_image")), json.optString("platform"), json.optString("genre"), json.optInt("release_year"), json.optString("developer"), json.optString("file_size"), json.optDouble("rating", 0.0), json.optString("version"), absolute(json.optString("video_url")), absolute(json.optString("manual_url")), absolute(json.optString("download_url")), json.optBoolean("has_download", json.optString("download_url").isNotBlank()), json.optBoolean("has_video", json.optString("video_url").isNotBlank()))
    /**
     * Relative paths are joined to the API base, so "/covers/a.png" becomes base +
     * "/covers/a.png". Blank input or the literal text null yields "".
     */
    private fun absolute(value: String): String { val clean = value.trim(); return if (clean.isBlank() || clean == "null") "" else if (clean.startsWith("http://") || clean.startsWith("https://")) clean else "${"https://games-api.example/".trimEnd('/')}/${clean.trimStart('/')}" }
    /**
     * A Content-Disposition filename wins, read up to a quote or semicolon. Otherwise the slug
     * gets an extension from the platform key. For example, filename="Zelda (USA).sfc" is saved as
     * Zelda__USA_.sfc.
     */
    private fun resolveDownloadName(response: Response, game: RetroGame): String { val disposition = response.header("Content-Disposition").orEmpty(); Regex("filename=\"?([^\";]+)", RegexOption.IGNORE_CASE).find(disposition)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }?.let { return sanitizeFileName(it) }; val ext = when (retroPlatformKey(game.platform)) { "gba" -> "gba"; "snes" -> "sfc"; "megadrive" -> "bin"; "ps1" -> "bin"; else -> "" }; return sanitizeFileName("${game.slug}.$ext") }
    private fun sanitizeFileName(value: String) = value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180).ifBlank { "" }
    /**
     * URLEncoder writes spaces as +, which is rewritten to %20. encodePath encodes each segment
     * but keeps the slashes between them.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20"); private fun encodePath(value: String) = value.split("/").joinToString("/") { encode(it) }

    companion object {
        /**
         * Lazily created with double-checked locking and shared by every instance, so all of them
         * use one 8 MiB HTTP cache in the app cache dir. The application context is used so no
         * Activity is held.
         */
        @Volatile private var sharedJsonClient: OkHttpClient? = null
        private fun jsonClient(context: Context): OkHttpClient = sharedJsonClient ?: synchronized(this) { sharedJsonClient ?: OkHttpClient.Builder()
            .cache(Cache(File(context.applicationContext.cacheDir, "retro_api_http"), 8L * 1024L * 1024L))
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).writeTimeout(25, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build().also { sharedJsonClient = it } }
    }
}
