/*
 * Hands out a random UUID made on the first call and kept in private shared preferences, so later
 * calls return that same string.
 */
package com.ralvevan.messenger

import android.content.Context
import java.util.UUID

object InstallationIdentity {
    private const val PREFS = "ralvevan_installation"
    private const val KEY = "installation_id"

    fun id(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).commit()
        }
    }
}
