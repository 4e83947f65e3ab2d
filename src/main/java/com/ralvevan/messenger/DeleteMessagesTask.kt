/*
 * Deletes messages with one request per id. Then, on the UI thread, it reloads the activity and
 * shows a toast with the success and failure counts.
 */
package com.ralvevan.messenger

import android.widget.Toast

internal class DeleteMessagesTask(
    private val ids: List<String>,
    private val activity: ChatActivity,
    private val forAll: Boolean,
) : () -> Unit {
    override fun invoke() {
        var deleted = 0
        var failed = 0
        // Failures are caught for each id, so the loop continues. With 3 ids and 1 failing,
        // deleted is 2, failed is 1 and the toast is long.
        ids.forEach { id ->
            runCatching { Api.request("/chats/messages/$id?for_all=$forAll", "DELETE") }
                .onSuccess { deleted += 1 }
                .onFailure { failed += 1 }
        }
        activity.runOnUiThread {
            activity.load()
            val text = if (failed == 0) {
                "Удалено сообщений: $deleted"
            } else {
                "Удалено: $deleted, не удалось: $failed"
            }
            Toast.makeText(activity, text, if (failed == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
        }
    }
}
