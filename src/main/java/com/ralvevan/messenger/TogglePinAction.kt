/*
 * Toggles a message's pin. It sends DELETE to unpin or PUT to pin on that message's pin endpoint,
 * reloads the chat on success and shows a long toast on failure.
 */
package com.ralvevan.messenger

import android.widget.Toast

import org.json.JSONObject

class TogglePinAction(
    private val message: JSONObject,
    private val activity: ChatActivity,
) : () -> Unit {
    override fun invoke() {
        val pinned = message.optBoolean("pinned")
        // A missing id makes getString throw inside runCatching, so that error also ends up in the
        // toast.
        runCatching {
            Api.request(
                "/chats/messages/${message.getString("id")}/pin",
                if (pinned) "DELETE" else "PUT",
            )
        }.onSuccess {
            activity.load()
        }.onFailure {
            // The toast is posted to the UI thread because this action may run off it.
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    it.message ?: "Не удалось изменить закрепление",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
