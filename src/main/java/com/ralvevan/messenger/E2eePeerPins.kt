package com.ralvevan.messenger

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object E2eePeerPins {
    private const val PREFS = "ralvevan_e2ee_peer_pins"
    private const val PINS = "protected_pins_v1"

    /**
     * The first signing key seen for an installation is pinned, and a different later key throws
     * IllegalStateException, as does a stored pin map that cannot be decrypted, which is kept as it
     * is. Synchronized so the read-modify-write of the pin map stays whole.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun requireTrusted(context: Context, installationId: String, signingKey: String) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encrypted = preferences.getString(PINS, null)
        val snapshot = encrypted?.let {
            checkNotNull(SecureCacheCipher.decrypt(it)) { "Закреплённые ключи собеседников недоступны. Отправка заблокирована" }
        }
        val pins = if (snapshot != null) JSONObject(snapshot) else JSONObject()
        // optString yields an empty string when no pin exists yet.
        val stored = pins.optString(installationId)
        check(stored.isBlank() || stored == signingKey) {
            "Ключ собеседника изменился. Отправка заблокирована до повторной проверки устройства"
        }
        if (stored.isBlank()) {
            pins.put(installationId, signingKey)
            check(
                preferences.edit()
                    .putString(PINS, SecureCacheCipher.encrypt(pins.toString()))
                    .commit(),
            ) { "Не удалось закрепить ключ собеседника" }
        }
    }
}
