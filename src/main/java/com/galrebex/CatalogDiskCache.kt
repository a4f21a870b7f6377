/*
 * Keeps a downloaded catalog of movie and series categories and streams as JSON files in
 * app-private storage, while a small preferences file holds the owning account, save time,
 * revision and membership version. All saves and clears run in submission order on one background
 * thread. saveAsync removes the account key before writing, so hasCatalog reports false for a
 * cache caught mid-write. It restores the key afterwards. read turns a missing, empty or
 * unparsable file into an empty list instead of throwing.
 */
package com.galrebex

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.util.concurrent.Executors

/**
 * Catálogo em arquivos JSON privados; as preferências guardam só os metadados.
 */
object CatalogDiskCache {
    private const val TAG = "CatalogDiskCache"
    private const val META_PREFS = "catalog_cache_meta"
    private const val LEGACY_PREFS = "app_cache_unitv"

    private const val KEY_ACCOUNT = "account"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val KEY_REVISION = "revision"
    private const val KEY_MEMBERSHIP_VERSION = "membership_version"

    // Versão atual dos vínculos; valores diferentes exigem nova reconciliação.
    private const val MEMBERSHIP_VERSION = 2

    const val VOD_CATEGORIES = "vod_cat"
    const val SERIES_CATEGORIES = "series_cat"
    const val VOD_STREAMS = "vod_streams"
    const val SERIES_STREAMS = "series_streams"

    // Arquivos antigos de TV: apenas excluídos, nunca lidos.
    private const val LIVE_CATEGORIES = "live_cat"
    private const val LIVE_STREAMS = "live_streams"

    private val gson = Gson()
    /**
     * One worker thread serialises every save and the queued half of clear, so a clear called
     * after a save always runs after that save finishes.
     */
    private val writer = Executors.newSingleThreadExecutor { task ->
        Thread(task, TAG).apply { priority = Thread.NORM_PRIORITY - 1 }
    }
    /**
     * Once set, later calls skip the deletion for the rest of the process, even if the first
     * attempt threw.
     */
    @Volatile
    private var legacyChecked = false

    /**
     * TypeTokens keep the element type of each list, so Gson builds Category or stream objects
     * instead of generic maps.
     */
    val categoryListType: Type = object : TypeToken<List<Category>>() {}.type
    val vodListType: Type = object : TypeToken<List<VodStream>>() {}.type
    val seriesListType: Type = object : TypeToken<List<SeriesStream>>() {}.type

    /**
     * mkdirs runs on every call, so the directory exists before any read or write; its result is
     * ignored.
     */
    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "catalog_cache").apply { mkdirs() }

    private fun file(context: Context, name: String): File =
        File(dir(context), "$name.json")

    private fun meta(context: Context) =
        context.applicationContext.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)

    /** Remove o XML legado de preferências e seu backup, sem abri-los. */
    fun removeLegacyPrefsFile(context: Context) {
        if (legacyChecked) return
        legacyChecked = true
        // Any exception from the file system is swallowed, and since the flag is already set it is
        // not retried.
        runCatching {
            val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
            listOf("$LEGACY_PREFS.xml", "$LEGACY_PREFS.xml.bak").forEach { name ->
                File(prefsDir, name).takeIf(File::exists)?.delete()
            }
        }
    }

    fun accountKey(context: Context): String? =
        meta(context).getString(KEY_ACCOUNT, null)

    fun updatedAt(context: Context): Long =
        meta(context).getLong(KEY_UPDATED_AT, 0L)

    fun revision(context: Context): String =
        meta(context).getString(KEY_REVISION, "") ?: ""

    /**
     * A missing key reads as 0, which never equals MEMBERSHIP_VERSION, so removing the key is
     * enough to mark membership incomplete.
     */
    fun hasCompleteMembership(context: Context): Boolean =
        meta(context).getInt(KEY_MEMBERSHIP_VERSION, 0) == MEMBERSHIP_VERSION
    /** Remove só a versão dos vínculos, preservando o catálogo já baixado. */
    fun invalidateMembership(context: Context) {
        meta(context).edit().remove(KEY_MEMBERSHIP_VERSION).apply()
    }


    /**
     * A length above 2 bytes rules out a file holding only an empty array "[]". The account must
     * match the stored key, which saveAsync clears while it writes.
     */
    fun hasCatalog(context: Context, account: String): Boolean =
        accountKey(context) == account &&
            (file(context, VOD_STREAMS).length() > 2L ||
                file(context, SERIES_STREAMS).length() > 2L)

    fun <T> read(context: Context, name: String, type: Type): List<T> {
        val target = file(context, name)
        // Missing or zero-length files return an empty list without opening a stream.
        if (!target.exists() || target.length() == 0L) return emptyList()
        return try {
            JsonReader(
                BufferedReader(InputStreamReader(FileInputStream(target), Charsets.UTF_8), 65536)
            ).use { json ->
                json.isLenient = true
                (gson.fromJson<List<T>>(json, type) ?: emptyList())
            }
        } catch (_: OutOfMemoryError) {
            Log.e(TAG, "Sem memória lendo $name")
            emptyList()
        } catch (error: Exception) {
            Log.w(TAG, "Cache $name inválido: ${error.message}")
            emptyList()
        }
    }

    private fun writeNow(
        context: Context,
        name: String,
        list: List<*>,
        type: Type,
    ): Boolean {
        val target = file(context, name)
        // The temporary file sits in the same directory as the target, so the rename stays within
        // one file system.
        val temporary = File(target.parentFile, "$name.tmp")
        return try {
            JsonWriter(
                BufferedWriter(OutputStreamWriter(FileOutputStream(temporary), Charsets.UTF_8), 65536)
            ).use { json -> gson.toJson(list, type, json) }
            // The old file is deleted first because File.renameTo can fail when the destination
            // exists; until the rename, read sees no file and returns an empty list.
            if (target.exists()) target.delete()
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            // Success requires a non-empty target, so a copy that silently produced nothing counts
            // as a failure.
            target.exists() && target.length() > 0L
        } catch (_: OutOfMemoryError) {
            temporary.delete()
            Log.e(TAG, "Sem memória gravando $name")
            false
        } catch (error: Exception) {
            temporary.delete()
            Log.w(TAG, "Falha gravando $name: ${error.message}")
            false
        }
    }

    fun saveAsync(
        context: Context,
        account: String,
        vodCategories: List<Category>,
        seriesCategories: List<Category>,
        movies: List<VodStream>,
        series: List<SeriesStream>,
        markFresh: Boolean,
        revision: String,
    ) {
        val app = context.applicationContext
        writer.execute {
            // Invalida antes de gravar: se o processo morrer durante a escrita,
            // o próximo boot não reconhecerá um catálogo incompleto como válido.
            meta(app).edit().remove(KEY_ACCOUNT).commit()
            val vodCategoriesWritten = writeNow(app, VOD_CATEGORIES, vodCategories, categoryListType)
            val seriesCategoriesWritten = writeNow(app, SERIES_CATEGORIES, seriesCategories, categoryListType)
            val categoriesWritten = vodCategoriesWritten && seriesCategoriesWritten
            // Each write runs even when an earlier one failed, so the stream files still get
            // refreshed after a category failure.
            val vodWritten = writeNow(app, VOD_STREAMS, movies, vodListType)
            val seriesWritten = writeNow(app, SERIES_STREAMS, series, seriesListType)

            listOf(LIVE_CATEGORIES, LIVE_STREAMS).forEach { legacy ->
                File(dir(app), "$legacy.json").takeIf(File::exists)?.delete()
            }

            // The account is restored even after failed writes, so hasCatalog can be true again
            // for partial data.
            val editor = meta(app).edit().putString(KEY_ACCOUNT, account)
            // Example: with markFresh true but the series write failing, membership is removed,
            // while updatedAt and revision keep their old values.
            if (markFresh && categoriesWritten && vodWritten && seriesWritten) {
                editor
                    .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                    .putInt(KEY_MEMBERSHIP_VERSION, MEMBERSHIP_VERSION)
                // An empty revision removes the key, so revision() then returns "".
                if (revision.isNotEmpty()) editor.putString(KEY_REVISION, revision)
                else editor.remove(KEY_REVISION)
            } else {
                // Mantém os dados gravados para exibição imediata, mas força
                // uma nova reconciliação quando a gravação não terminou por completo.
                editor.remove(KEY_MEMBERSHIP_VERSION)
            }
            editor.commit()
            Log.i(TAG, "Catálogo salvo: ${movies.size} filmes / ${series.size} séries.")
        }
    }

    fun clear(context: Context) {
        val app = context.applicationContext
        // Metadata is cleared at once, and again with the files on the writer thread after any
        // save queued before this call, which would write it back.
        meta(app).edit().clear().commit()
        writer.execute {
            meta(app).edit().clear().commit()
            // Only entries directly inside the directory are deleted; listFiles returns null when
            // the directory cannot be listed, and errors are swallowed.
            runCatching { dir(app).listFiles()?.forEach(File::delete) }
        }
    }
}
