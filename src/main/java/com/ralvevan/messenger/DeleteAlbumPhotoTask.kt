/*
 * Deletes one message attachment on the server. On success it reloads the activity, and on failure
 * it shows the error in a long toast.
 */
package com.ralvevan.messenger

import android.widget.Toast
import org.json.JSONObject

internal class DeleteAlbumPhotoTask(
    private val activity: ChatActivity,
    private val message: JSONObject,
    private val attachmentId: String,
) : () -> Unit {
    override fun invoke() {
        // A missing message id makes getString throw inside runCatching, so that case also reaches
        // the failure toast.
        runCatching { Api.request("/chats/messages/${message.getString("id")}/attachments/$attachmentId", "DELETE") }
            .onSuccess { activity.load() }
            .onFailure { error -> activity.runOnUiThread { Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show() } }
    }
}
