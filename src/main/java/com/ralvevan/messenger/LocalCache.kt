/*
 * Keeps an on-device SQLite copy of the chat list and the recent messages of each chat. Each row
 * is stored as encrypted JSON under the current user's id as owner. One instance per process is
 * shared through get. The save methods replace all of one owner's chats, or one chat's messages,
 * inside a transaction. The read methods decrypt and parse each row and skip any that fail.
 */
package com.ralvevan.messenger

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class LocalCache private constructor(context: Context) :
    SQLiteOpenHelper(context, "messenger-cache.db", null, 1) {
    companion object {
        @Volatile private var instance: LocalCache? = null
        /**
         * Double-checked locking on the volatile field creates only one helper, and the
         * application context keeps it from holding an activity.
         */
        fun get(c: Context) = instance ?: synchronized(this) { instance ?: LocalCache(c.applicationContext).also { instance = it } }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The key is (owner, id), so a repeated id overwrites the earlier row through INSERT OR
        // REPLACE.
        db.execSQL("CREATE TABLE chats(owner TEXT NOT NULL,id TEXT NOT NULL,json TEXT NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(owner,id))")
        db.execSQL("CREATE TABLE messages(owner TEXT NOT NULL,chat_id TEXT NOT NULL,id TEXT NOT NULL,json TEXT NOT NULL,created TEXT,PRIMARY KEY(owner,id))")
        // This index matches the owner and chat filter and the created ordering used by messages.
        db.execSQL("CREATE INDEX messages_chat ON messages(owner,chat_id,created)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * With no signed-in user this is empty, so such rows share one empty owner.
     */
    private fun owner() = Api.user()?.optString("id").orEmpty()
    fun chats(): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        readableDatabase.rawQuery(
            "SELECT json FROM chats WHERE owner=? ORDER BY updated DESC",
            arrayOf(owner())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows that fail to decrypt are skipped.
                val decrypted = SecureCacheCipher.decrypt(cursor.getString(0)) ?: continue
                runCatching { JSONObject(decrypted) }.getOrNull()?.let { row ->
                    if (row.optString("last_message_at").isNotBlank() && row.optString("last_message_at") != "null") {
                        rows += row
                    }
                }
            }
        }
        return rows
    }

    fun saveChats(rows: List<JSONObject>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("chats", "owner=?", arrayOf(owner()))
            // With now at 1000, rows 0, 1 and 2 get updated values of 1000, 999 and 998.
            val now = System.currentTimeMillis()
            // Decreasing timestamps keep the given order when read back by "updated DESC".
            rows.forEachIndexed { index, row -> writableDatabase.execSQL("INSERT OR REPLACE INTO chats(owner,id,json,updated) VALUES(?,?,?,?)", arrayOf(owner(), row.optString("id"), SecureCacheCipher.encrypt(row.toString()), now - index)) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    fun messages(chatId: String): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        // created is TEXT, so the order is by string comparison, and the limit returns the first
        // 100 in that order.
        readableDatabase.rawQuery(
            "SELECT json FROM messages WHERE owner=? AND chat_id=? ORDER BY created LIMIT 100",
            arrayOf(owner(), chatId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val decrypted = SecureCacheCipher.decrypt(cursor.getString(0)) ?: continue
                // Rows that fail to parse are dropped silently.
                runCatching { rows += JSONObject(decrypted) }
            }
        }
        return rows
    }

    fun saveMessages(chatId: String, rows: List<JSONObject>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("messages", "owner=? AND chat_id=?", arrayOf(owner(), chatId))
            // Only the last 100 list entries are stored. A message without created_at stores an
            // empty string, which sorts before any other value.
            rows.takeLast(100).forEach { writableDatabase.execSQL("INSERT OR REPLACE INTO messages(owner,chat_id,id,json,created) VALUES(?,?,?,?,?)", arrayOf(owner(), chatId, it.optString("id"), SecureCacheCipher.encrypt(it.toString()), it.optString("created_at"))) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }

    /**
     * Only the current owner's rows are removed, and each delete runs on its own outside a
     * transaction.
     */
    fun clear() {
        writableDatabase.delete("chats", "owner=?", arrayOf(owner()))
        writableDatabase.delete("messages", "owner=?", arrayOf(owner()))
    }
}
