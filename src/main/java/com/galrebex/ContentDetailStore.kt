/*
 * Caches per-item detail text in a local SQLite table keyed by content type and item id. loadAsync
 * and saveAsync hand their work to one background thread, which opens the database lazily through
 * a single shared helper. Loaded results are delivered back on the main thread. Each save replaces
 * any existing row for the same key and then trims the table to the most recently updated rows.
 * Items with an id of zero or below are never stored or looked up.
 */
package com.galrebex

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ContentDetailStore {
    data class Entry(
        val title: String,
        val posterUrl: String?,
        val synopsis: String,
        val meta: String,
        val credits: String,
        val audio: String,
        val seasonSummary: String,
    )

    private const val DB_NAME = "content_detail_cache.db"
    private const val TABLE = "content_details"
    /**
     * Trim limit: when a 351st distinct key is saved, the row with the oldest updated_at is
     * deleted.
     */
    private const val MAX_ROWS = 350
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker runs reads and writes in submission order, so a load queued after a save
     * sees the saved row.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "content-detail-store").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    @Volatile private var helper: Helper? = null

    fun loadAsync(context: Context, type: String, itemId: Int, callback: (Entry?) -> Unit) {
        if (itemId <= 0) {
            // The callback runs synchronously on the caller's thread here, not on the main thread
            // as in the normal path.
            callback(null)
            return
        }
        io.execute {
            // Any database failure is swallowed and yields null, so the callback cannot tell a
            // missing row from an error.
            val result = runCatching { read(db(context).readableDatabase, type, itemId) }.getOrNull()
            main.post { callback(result) }
        }
    }

    fun saveAsync(context: Context, type: String, itemId: Int, entry: Entry) {
        if (itemId <= 0) return
        io.execute {
            runCatching {
                val db = db(context).writableDatabase
                db.insertWithOnConflict(
                    TABLE,
                    null,
                    ContentValues().apply {
                        put("content_type", type)
                        put("item_id", itemId)
                        put("title", entry.title)
                        put("poster_url", entry.posterUrl)
                        put("synopsis", entry.synopsis)
                        put("meta", entry.meta)
                        put("credits", entry.credits)
                        put("audio", entry.audio)
                        put("season_summary", entry.seasonSummary)
                        // updated_at is the sort key for trimming; because a replace rewrites it,
                        // saving an item again moves it to the newest position.
                        put("updated_at", System.currentTimeMillis())
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                // Keep only the most recently updated rows.
                db.execSQL(
                    "DELETE FROM $TABLE WHERE rowid NOT IN (" +
                        "SELECT rowid FROM $TABLE ORDER BY updated_at DESC LIMIT $MAX_ROWS)",
                )
            }
        }
    }

    private fun read(db: SQLiteDatabase, type: String, itemId: Int): Entry? {
        // The primary key allows at most one matching row; the limit of "1" only makes that
        // explicit.
        db.query(
            TABLE,
            arrayOf("title", "poster_url", "synopsis", "meta", "credits", "audio", "season_summary"),
            "content_type=? AND item_id=?",
            arrayOf(type, itemId.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // NULL text columns become empty strings, except posterUrl, which stays nullable as
            // declared in Entry.
            return Entry(
                title = cursor.getString(0).orEmpty(),
                posterUrl = cursor.getString(1),
                synopsis = cursor.getString(2).orEmpty(),
                meta = cursor.getString(3).orEmpty(),
                credits = cursor.getString(4).orEmpty(),
                audio = cursor.getString(5).orEmpty(),
                seasonSummary = cursor.getString(6).orEmpty(),
            )
        }
    }

    private fun db(context: Context): Helper =
        helper ?: synchronized(this) {
            // This is double-checked locking on the volatile field, so exactly one helper is
            // created even with concurrent callers. It holds the application context so the
            // caller's context is not kept alive.
            helper ?: Helper(context.applicationContext).also { helper = it }
        }

    private class Helper(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "content_type TEXT NOT NULL, " +
                    "item_id INTEGER NOT NULL, " +
                    "title TEXT, " +
                    "poster_url TEXT, " +
                    "synopsis TEXT, " +
                    "meta TEXT, " +
                    "credits TEXT, " +
                    "audio TEXT, " +
                    "season_summary TEXT, " +
                    "updated_at INTEGER NOT NULL, " +
                    "PRIMARY KEY(content_type, item_id)" +
                    ")",
            )
            // This index lets the trim subquery sort by recency.
            db.execSQL("CREATE INDEX idx_content_details_updated ON $TABLE(updated_at DESC)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
