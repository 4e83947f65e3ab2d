/*
 * Sends the chosen message privacy as a PATCH of the current user and stores the returned user on
 * success; errors become a toast on the main thread.
 */
package com.ralvevan.messenger

import android.widget.Toast
import org.json.JSONObject

internal class PrivacyUpdateTask(
    private val activity: SettingsActivity,
    private val messagePrivacy: String
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // Parsing happens inside runCatching, so a malformed response body also lands in
            // onFailure.
            JSONObject(Api.request("/users/me", "PATCH", JSONObject().put("message_privacy", messagePrivacy)))
        }.onSuccess { Api.updateUser(it) }
            .onFailure { error ->
                activity.runOnUiThread {
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                }
            }
    }
}
