/*
 * Shows the user's chats and forwards one or more messages to whichever chat is tapped. onCreate
 * builds the screen, loads "/chats" on a background thread and hands the parsed objects to
 * ChatAdapter on the UI thread. A tap calls forward, which reads the message ids from the intent
 * through messageIds, sends one forward request per id off the main thread, and then reports the
 * counts on the UI thread. The screen closes only if at least one message went through.
 */
package com.ralvevan.messenger

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ForwardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow()
        val root = vertical()
        root.addView(topBar("Переслать в…", "‹", { finish() }))
        val recycler = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ForwardActivity)
            // With clipToPadding off, the rows scroll through the bottom inset padding, and the
            // last row can still scroll clear of the system bar.
            setPadding(0, 0, 0, bottomSystemInset())
            clipToPadding = false
        }
        val adapter = ChatAdapter(mutableListOf(), ::forward)
        recycler.adapter = adapter
        root.addView(recycler, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        thread {
            // If the request or the parsing fails, the failure is swallowed and the list stays
            // empty.
            runCatching {
                val result = JSONArray(Api.request("/chats"))
                (0 until result.length()).map { result.getJSONObject(it) }
            }.onSuccess { runOnUiThread { adapter.replace(it) } }
        }
    }

    private fun messageIds(): List<String> {
        // A JSON array in "message_ids" wins over the single "message_id" extra, and blank entries
        // are dropped, so ["a","","b"] gives [a, b].
        val raw = intent.getStringExtra("message_ids")?.takeIf { it.isNotBlank() }
        if (raw != null) {
            val array = JSONArray(raw)
            return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
        }
        return listOfNotNull(intent.getStringExtra("message_id"))
    }

    fun forward(chat: JSONObject) {
        val ids = messageIds()
        // With no ids, the tap does nothing and the screen stays open.
        if (ids.isEmpty()) return
        val targets = JSONArray().put(chat.getString("id"))
        thread {
            var forwarded = 0
            var failed = 0
            ids.forEachIndexed { index, messageId ->
                val body = JSONObject().put("target_chat_ids", targets)
                // Attachment ids are sent only when exactly one message is being forwarded.
                if (ids.size == 1 && index == 0) {
                    intent.getStringExtra("attachment_ids")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { body.put("attachment_ids", JSONArray(it)) }
                }
                // Each message gets its own request, and a failure only bumps the counter, so the
                // loop goes on to the next id.
                runCatching { Api.request("/chats/messages/$messageId/forward", "POST", body) }
                    .onSuccess { forwarded++ }
                    .onFailure { failed++ }
            }
            runOnUiThread {
                // For example, two of three succeeding shows "Переслано: 2, не удалось: 1" as a
                // long toast and closes the screen. Zero successes keep the screen open so another
                // chat can be picked.
                if (forwarded > 0) {
                    Toast.makeText(
                        this,
                        if (failed == 0) "Переслано сообщений: $forwarded" else "Переслано: $forwarded, не удалось: $failed",
                        if (failed == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
                    ).show()
                    finish()
                } else {
                    Toast.makeText(this, "Не удалось переслать сообщения", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
