package com.ralvevan.messenger

import android.content.Context

/**
 * Sign-in state, each value encrypted with SecureCacheCipher before it is stored. Writes are
 * committed at once, and SharedPreferences shows them to every thread as soon as put() returns.
 */
class SecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)?.let(SecureCacheCipher::decrypt)
    fun put(key: String, value: String) { prefs.edit().putString(key, SecureCacheCipher.encrypt(value)).commit() }
    fun remove(vararg keys: String) { prefs.edit().apply { keys.forEach(::remove) }.commit() }
    fun clear() { prefs.edit().clear().commit() }
}
