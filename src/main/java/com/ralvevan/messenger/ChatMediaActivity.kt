/*
 * Shows a chat's shared content in four tabs, loading each tab's list from the server on a
 * background thread and drawing it on the UI thread. onCreate builds the bar, the tab row and one
 * RecyclerView, then loads media. Each tab tap stores its category in a shared field before
 * calling load, and load drops any answer whose category no longer matches that field. render uses
 * a three-column image grid for media and a one-column text list for every other category. Tapping
 * an item opens a viewer or another app; long-pressing finds the chat and opens the chat screen at
 * that message.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

class ChatMediaActivity : AppCompatActivity() {
    /**
     * Read once from the intent; used in every request path and to pick this chat out of the full
     * chat list in goToMessage.
     */
    private lateinit var chatId: String
    private lateinit var list: RecyclerView
    // The tab last tapped; a slower answer for an earlier tab is not shown over it.
    private var category = "media"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        telegramWindow(this)
        // A missing extra becomes an empty string, so chatId is always initialised before any
        // request builds a path from it.
        chatId = intent.getStringExtra("chat_id").orEmpty()
        val root = vertical(this)
        root.addView(
            topBar(
                this,
                intent.getStringExtra("title") ?: "Материалы чата",
                "‹",
                { finish() },
            ),
        )
        // Each tab gets width 0 and weight 1, so the four tabs split the row's width equally.
        val tabs = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(7), dp(7), dp(7), dp(7))
        }
        listOf(
            "Медиа" to "media",
            "Файлы" to "files",
            "Голосовые" to "audio",
            "Ссылки" to "links",
        ).forEach { (title, category) ->
            val view = TextView(this).apply {
                text = title
                textSize = 12.5f
                gravity = Gravity.CENTER
                setTextColor(Palette.BLUE)
                background = rounded(
                    if (isDark(this@ChatMediaActivity)) 0x99324755.toInt() else 0xddebf3f7.toInt(),
                    dp(15),
                )
                // The lambda parameter shadows the field, hence the qualified assignment; setting
                // the field before load is what lets load's check discard answers for earlier
                // taps.
                setOnClickListener { this@ChatMediaActivity.category = category; load(category) }
            }
            tabs.addView(view, LinearLayout.LayoutParams(0, dp(44), 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
        }
        root.addView(tabs)
        // Bottom padding reserves room for the system inset, and clipToPadding false lets rows
        // scroll through that padding instead of being cut off above it.
        list = RecyclerView(this).apply {
            itemAnimator = null
            setHasFixedSize(true)
            setPadding(dp(3), dp(3), dp(3), bottomSystemInset(this@ChatMediaActivity) + dp(8))
            clipToPadding = false
        }
        root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Matches the field's default, so the first answer passes the category check.
        load("media")
    }

    /**
     * Each call starts its own thread, so several requests can be in flight at once. For example,
     * tap Files then Links: if the Files answer arrives last, the field already holds "links", and
     * that answer is dropped on the UI thread.
     */
    private fun load(category: String) = thread {
        runCatching {
            JSONArray(Api.request("/chats/$chatId/media?category=$category"))
        }.onSuccess { response ->
            val rows = (0 until response.length()).map { response.getJSONObject(it) }
            runOnUiThread { if (category == this.category) render(category, rows) }
        }
            .onFailure { error ->
                runOnUiThread {
                    // A failure shows one row holding the error message, drawn by TextAdapter in
                    // "text" mode, which reads that row's "text" key.
                    if (category != this.category) return@runOnUiThread
                    list.layoutManager = LinearLayoutManager(this)
                    list.adapter = TextAdapter(
                        listOf(
                            JSONObject().put(
                                "text",
                                error.message ?: "Не удалось загрузить",
                            ),
                        ),
                        "text",
                    )
                }
            }
    }

    private fun render(category: String, rows: List<JSONObject>) {
        if (category == "media") {
            // Flatten every message's attachments into one grid item each
            val media = ArrayList<JSONObject>()
            rows.forEach { row ->
                val attachments = row.optJSONArray("attachments")
                    ?: JSONArray().put(JSONObject().put("id", row.optString("attachment_id")))
                // A message with two attachments yields two grid cells that share its kind and
                // message_id.
                for (index in 0 until attachments.length()) {
                    // Array entries that are not objects are skipped.
                    val attachment = attachments.optJSONObject(index) ?: continue
                    val item = JSONObject()
                        .put("id", attachment.optString("id"))
                        .put("kind", row.optString("kind"))
                        .put("message_id", row.optString("id"))
                    media.add(item)
                }
            }
            list.layoutManager = GridLayoutManager(this, 3)
            list.adapter = MediaAdapter(media)
        } else {
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = TextAdapter(rows, category)
        }
    }

    inner class MediaAdapter(private val rows: List<JSONObject>) :
        RecyclerView.Adapter<MediaAdapter.Holder>() {
        inner class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
            val image = ImageView(this@ChatMediaActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(
                    if (isDark(this@ChatMediaActivity)) 0xff243746.toInt() else 0xffe8eef2.toInt(),
                    dp(7),
                )
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                // Cells have a fixed height of 126dp; the width fills one of the three grid
                // columns.
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, dp(126)).apply { setMargins(dp(1), dp(1), dp(1), dp(1)) }
            }
            return Holder(image)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = rows[position]
            val id = item.optString("id")
            // The thumbnail is requested at size 360 for whichever id this position holds now,
            // since holders are reused.
            MediaThumbnailLoader.load(holder.image, id, 360)
            holder.image.setOnClickListener {
                // The whole flattened list is rebuilt on each tap, so the viewer receives every
                // item along with the tapped position as its index.
                val media = JSONArray()
                rows.forEach { source ->
                    media.put(
                        JSONObject()
                            .put("id", source.optString("id"))
                            .put("kind", source.optString("kind"))
                            .put("message_id", source.optString("message_id")),
                    )
                }
                startActivity(
                    Intent(this@ChatMediaActivity, MediaViewerActivity::class.java)
                        .putExtra("media", media.toString())
                        .putExtra("index", position),
                )
            }
            holder.image.setOnLongClickListener {
                RalvevanMenu.show(
                    this@ChatMediaActivity,
                    "Фотография",
                    listOf(
                        RalvevanMenu.Item(
                            R.drawable.ic_reply,
                            "Перейти к сообщению",
                        ) {
                            goToMessage(item.optString("message_id"))
                        },
                    ),
                )
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }

        override fun onViewRecycled(holder: Holder) {
            // Clearing the tag and drawable makes a reused cell start blank rather than showing
            // the previous item's image.
            holder.image.tag = null
            holder.image.setImageDrawable(null)
            super.onViewRecycled(holder)
        }

        override fun getItemCount() = rows.size
    }

    /**
     * Besides the server categories, it also serves the "text" category, which load uses for the
     * error row.
     */
    inner class TextAdapter(
        private val rows: List<JSONObject>,
        private val category: String,
    ) : RecyclerView.Adapter<TextAdapter.Holder>() {
        inner class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
            val view = TextView(this@ChatMediaActivity).apply {
                textSize = 16f
                setTextColor(Palette.text(this@ChatMediaActivity))
                setPadding(dp(18), dp(16), dp(18), dp(16))
                background = rounded(
                    if (isDark(this@ChatMediaActivity)) 0xff213240.toInt() else 0xffffffff.toInt(),
                    dp(13),
                )
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(8), dp(4), dp(8), dp(4)) }
            }
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = rows[position]
            // Links and error rows show their text, voice rows show a fixed label, and file rows
            // show "attachment_name", falling back to "Файл" when it is missing.
            holder.text.text = when (category) {
                "text" -> item.optString("text")
                "links" -> item.optString("text")
                "audio" -> "🎤  Голосовое сообщение"
                else -> "📎  ${item.optString("attachment_name", "Файл")}"
            }
            holder.text.setOnClickListener { open(item, category) }
            holder.text.setOnLongClickListener {
                // Here the row's own "id" is the message id; a blank id makes the long press do
                // nothing apart from consuming the event.
                val messageId = item.optString("id")
                if (messageId.isNotBlank()) goToMessage(messageId)
                true
            }
        }

        override fun getItemCount() = rows.size
    }

    private fun open(item: JSONObject, category: String) {
        if (category == "links") {
            Regex("https?://\\S+").find(item.optString("text"))?.value?.let {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            }
            return
        }
        // Files and voice rows need an attachment id; without one the tap is ignored.
        val attachment = item.optString("attachment_id")
        if (attachment.isBlank()) return
        thread {
            runCatching {
                // The fetch runs off the UI thread. Any failure here or in the URI lookup is
                // caught by runCatching and shows nothing to the user.
                val file = MediaCache.fetch(this, attachment)
                // The authority must match a FileProvider declared for this package with the
                // ".files" suffix, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
                runOnUiThread {
                    // The chooser lets the user pick an app, and the read-grant flag lets that app
                    // open the content URI; the type falls back to a generic binary type.
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    uri,
                                    item.optString("attachment_content_type", "application/octet-stream"),
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "Открыть",
                        ),
                    )
                }
            }
        }
    }

    // Looks up this chat's full object so the chat screen can open at the given message
    fun goToMessage(messageId: String) = thread {
        // first throws when no chat has this id, and that ends in onFailure, which shows a toast.
        runCatching {
            val rows = JSONArray(Api.request("/chats"))
            (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.optString("id") == chatId }
        }.onSuccess { chat ->
            runOnUiThread {
                startActivity(
                    Intent(this, ChatActivity::class.java)
                        .putExtra("chat", chat.toString())
                        .putExtra("jump_message_id", messageId),
                )
                // Closing this screen means that going back from the chat screen skips the media
                // list.
                finish()
            }
        }.onFailure { error -> runOnUiThread { Toast.makeText(this, error.message ?: "Не удалось открыть сообщение", Toast.LENGTH_SHORT).show() } }
    }
}
