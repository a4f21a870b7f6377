/*
 * Stores an ordered list of cards for each showcase tab in one SQLite table, with a per-tab memory
 * copy in front of it. saveTab replaces a tab's rows in one transaction and then refreshes the
 * copy. loadTab returns the copy, or reads rows ordered by position and caches them. Callers
 * compare changeVersion values to detect writes. get hands out one instance per process, built on
 * the application context.
 */
package com.galrebex

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Banco de dados SQLite local com os cards de cada aba da vitrine,
 * com cache de memória por aba.
 *
 *  - "changeVersion" incrementa a cada mudança, permitindo invalidar caches externos.
 *
 * Singleton thread-safe.
 */
class ShowcaseDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DB_NAME, null, DB_VERSION
) {

    companion object {
        private const val TAG          = "ShowcaseDB"
        private const val DB_NAME      = "showcase_cards.db"
        /**
         * Any change here triggers onUpgrade, which drops the table, so raising it erases all
         * saved cards.
         */
        private const val DB_VERSION   = 3

        private const val TABLE        = "showcase_cards"
        private const val COL_ID       = "id"
        private const val COL_TAB      = "tab"
        private const val COL_POS      = "position"
        private const val COL_ITEM_ID  = "item_id"
        private const val COL_NAME     = "name"
        private const val COL_COVER    = "cover_url"
        private const val COL_EXTRA1   = "extra1"
        private const val COL_EXTRA2   = "extra2"
        private const val COL_ITEM_TYPE = "item_type"

        @Volatile private var instance: ShowcaseDatabase? = null

        /**
         * The volatile read skips the lock once an instance exists; the second check inside
         * synchronized stops two threads from each creating one.
         */
        fun get(context: Context): ShowcaseDatabase =
            instance ?: synchronized(this) {
                instance ?: ShowcaseDatabase(context).also { instance = it }
            }
    }

    /**
     * Cards read back always have a non-null name and itemType, because loadTab substitutes "" and
     * "series" for null columns.
     */
    data class ShowcaseCard(
        val itemId:  Int,
        val name:    String,
        val coverUrl: String?,
        val extra1:  String?,
        val extra2:  String?,
        val itemType: String
    )

    /**
     * Incrementa a cada alteração no banco (permite invalidar cache de memória
     * de forma eficiente sem consultar o disco para saber se mudou).
     */
    @Volatile private var version: Long = 0L

    fun changeVersion(): Long = version

    // Cache de memória — tab → lista de ShowcaseCard
    private val memoryTabs = ConcurrentHashMap<String, List<ShowcaseCard>>()

    override fun onCreate(db: SQLiteDatabase) {
        // item_type defaults to 'series' in SQL, matching loadTab's fallback.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE (
                $COL_ID        INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TAB       TEXT NOT NULL,
                $COL_POS       INTEGER NOT NULL,
                $COL_ITEM_ID   INTEGER NOT NULL DEFAULT 0,
                $COL_NAME      TEXT,
                $COL_COVER     TEXT,
                $COL_EXTRA1    TEXT,
                $COL_EXTRA2    TEXT,
                $COL_ITEM_TYPE TEXT DEFAULT 'series'
            )
        """.trimIndent())
        // The index on tab and position serves loadTab's filter by tab, ordered by position.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tab_pos ON $TABLE ($COL_TAB, $COL_POS)")
    }

    /**
     * There is no migration: every upgrade discards all rows and rebuilds the schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    // ---- Escrita ----

    /**
     * Salva todos os cards de uma aba, substituindo os existentes.
     */
    @Synchronized
    fun saveTab(tab: String, cards: List<ShowcaseCard>) {
        try {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // The delete happens inside the transaction, so the save is a full replace; if
                // anything throws before setTransactionSuccessful, endTransaction rolls back and
                // the old rows remain.
                db.delete(TABLE, "$COL_TAB = ?", arrayOf(tab))
                cards.forEachIndexed { index, card ->
                    val values = ContentValues().apply {
                        put(COL_TAB,       tab)
                        // Position is the list index, so three cards get 0, 1 and 2, and loadTab
                        // returns them in the saved order.
                        put(COL_POS,       index)
                        put(COL_ITEM_ID,   card.itemId)
                        put(COL_NAME,      card.name)
                        put(COL_COVER,     card.coverUrl)
                        put(COL_EXTRA1,    card.extra1)
                        put(COL_EXTRA2,    card.extra2)
                        put(COL_ITEM_TYPE, card.itemType)
                    }
                    // insert signals failure by returning -1 rather than throwing, so a failed row
                    // is skipped without aborting the transaction.
                    db.insert(TABLE, null, values)
                }
                db.setTransactionSuccessful()
                Log.d(TAG, "Tab '$tab' salva: ${cards.size} cards")
            } finally {
                db.endTransaction()
            }
            // Atualiza cache de memória e incrementa versão
            memoryTabs[tab] = cards.toList()
            version++
        } catch (e: Exception) {
            Log.e(TAG, "saveTab($tab): ${e.message}")
        }
    }

    // ---- Leitura ----

    /**
     * Retorna os cards salvos de uma aba (do cache de memória se disponível,
     * senão do disco). Retorna lista vazia se não houver dados.
     */
    @Synchronized
    fun loadTab(tab: String): List<ShowcaseCard> {
        // A cache hit skips the disk, and saveTab and clearAll keep the cache in step with writes
        // made through this instance.
        memoryTabs[tab]?.let { return it }

        val result = mutableListOf<ShowcaseCard>()
        try {
            val db = readableDatabase
            // Columns are read by position, so this array's order must match getInt(0) through
            // getString(5).
            val cursor = db.query(
                TABLE,
                arrayOf(COL_ITEM_ID, COL_NAME, COL_COVER, COL_EXTRA1, COL_EXTRA2, COL_ITEM_TYPE),
                "$COL_TAB = ?",
                arrayOf(tab),
                null, null,
                COL_POS
            )
            cursor.use {
                while (it.moveToNext()) {
                    result.add(
                        ShowcaseCard(
                            itemId   = it.getInt(0),
                            name     = it.getString(1) ?: "",
                            coverUrl = it.getString(2),
                            extra1   = it.getString(3),
                            extra2   = it.getString(4),
                            itemType = it.getString(5) ?: "series"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadTab($tab): ${e.message}")
        }
        // Empty results are cached too, including one left by a failed query, so later calls
        // return that empty list until saveTab or clearAll changes the cache.
        memoryTabs[tab] = result.toList()  // cacheia em memória
        return result
    }

    /** Verifica se a aba possui dados salvos. */
    fun hasTab(tab: String): Boolean {
        // LIMIT "1" stops at the first matching row. This checks only the disk, not the memory
        // cache, and any error counts as false.
        return try {
            val cursor = readableDatabase.query(
                TABLE, arrayOf(COL_ID),
                "$COL_TAB = ?", arrayOf(tab),
                null, null, null, "1"
            )
            val has = cursor.moveToFirst()
            cursor.close()
            has
        } catch (e: Exception) { false }
    }

    /** Remove todos os dados. */
    @Synchronized
    fun clearAll() {
        // The cache is cleared first, and a failed delete is ignored; version still increases, so
        // callers see a change either way.
        memoryTabs.clear()
        try { writableDatabase.delete(TABLE, null, null) } catch (e: Exception) {}
        version++
    }
}
