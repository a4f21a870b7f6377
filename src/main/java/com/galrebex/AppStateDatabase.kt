/*
 * Keeps small persistent app state in one SQLite file opened through a single process-wide helper.
 * The first open creates three tables, and later opens change nothing because onUpgrade is empty.
 * Meta and football cache rows are text-keyed upserts that replace any row with the same key.
 * Profiles get ids from SQLite, and the readers return null or an empty list when nothing matches.
 */
package com.galrebex

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local app state that outlives a session: key/value meta (account limits, expiry, the active
 * profile), the local profiles and the football JSON cache. Singleton; every access is
 * synchronized because the football preload calls it from a background coroutine.
 */
class AppStateDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DB_NAME, null, DB_VERSION
) {

    companion object {
        private const val DB_NAME = "app_state.db"
        private const val DB_VERSION = 1

        @Volatile private var instance: AppStateDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two racing threads from each building a helper.
         */
        fun get(context: Context): AppStateDatabase =
            instance ?: synchronized(this) {
                instance ?: AppStateDatabase(context).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, avatar TEXT NOT NULL DEFAULT '')"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS football_cache (key TEXT PRIMARY KEY, json TEXT NOT NULL, " +
                "updated_at INTEGER NOT NULL)"
        )
    }

    /**
     * With version 1 and an empty body, raising DB_VERSION would leave existing tables unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun putMeta(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // CONFLICT_REPLACE deletes the old row with this key before inserting, so writing key "x"
        // twice leaves one row holding the second value.
        writableDatabase.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun getMeta(key: String): String? =
        readableDatabase.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use {
            // moveToFirst is false on an empty result, so an unknown key gives null rather than an
            // exception.
            if (it.moveToFirst()) it.getString(0) else null
        }

    @Synchronized
    fun getProfiles(): List<LocalProfile> =
        readableDatabase.rawQuery("SELECT id, name, avatar FROM profiles ORDER BY id", null).use {
            buildList {
                // The cursor starts before the first row, so moveToNext reads every row in
                // ascending id order.
                while (it.moveToNext()) add(LocalProfile(it.getLong(0), it.getString(1), it.getString(2)))
            }
        }

    /** Returns the new profile with the id SQLite gave it. */
    @Synchronized
    fun addProfile(name: String, avatar: String): LocalProfile {
        val values = ContentValues().apply {
            put("name", name)
            put("avatar", avatar)
        }
        // insertOrThrow throws SQLException on failure instead of returning -1, so a returned
        // profile always has a real id.
        val id = writableDatabase.insertOrThrow("profiles", null, values)
        return LocalProfile(id, name, avatar)
    }

    @Synchronized
    fun putFootballCache(key: String, json: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("json", json)
            // The timestamp is in epoch milliseconds and is stored on each write, but
            // getFootballCache returns only the JSON.
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("football_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun getFootballCache(key: String): String? =
        readableDatabase.rawQuery("SELECT json FROM football_cache WHERE key = ?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
