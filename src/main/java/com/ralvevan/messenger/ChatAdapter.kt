package com.ralvevan.messenger

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * The chat list: one row per chat with its avatar, title, time, last message preview, a pin icon
 * on pinned rows (touching it starts a drag) and an unread badge. Pinned chats stay above the
 * others and only they can be reordered.
 */
class ChatAdapter(
    private val rows: MutableList<JSONObject>,
    private val onOpen: (JSONObject) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder, JSONObject) -> Unit = { _, _ -> },
    private val onLongPress: (JSONObject) -> Unit = {}
) : RecyclerView.Adapter<ChatAdapter.Holder>() {
    // Typing text per chat id; it is shown in place of the preview until cleared.
    private val typing = mutableMapOf<String, String>()

    class Holder(
        val root: LinearLayout,
        val avatar: AvatarView,
        val title: TextView,
        val time: TextView,
        val preview: TextView,
        val pin: ImageView,
        val badge: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val root = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(12), context.dp(8), context.dp(16), context.dp(8))
            minimumHeight = context.dp(68)
            isClickable = true
            background = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).run { getDrawable(0).also { recycle() } }
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val avatar = AvatarView(context)
        root.addView(avatar, LinearLayout.LayoutParams(context.dp(50), context.dp(50)).apply { marginEnd = context.dp(12) })
        val text = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val title = TextView(context).apply { textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(context)); maxLines = 1 }
        val time = TextView(context).apply { textSize = 12f; setTextColor(Palette.secondary(context)); maxLines = 1 }
        top.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        top.addView(time, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = context.dp(8) })
        val bottom = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val preview = TextView(context).apply { textSize = 14f; maxLines = 1 }
        val pin = ImageView(context).apply {
            setImageResource(R.drawable.ic_pin); imageTintList = ColorStateList.valueOf(Palette.secondary(context))
            setPadding(context.dp(3), context.dp(3), context.dp(3), context.dp(3))
        }
        val badge = TextView(context).apply {
            textSize = 12f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            minWidth = context.dp(22); setPadding(context.dp(6), 0, context.dp(6), 0); background = rounded(Palette.BLUE, context.dp(11))
        }
        bottom.addView(preview, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bottom.addView(pin, LinearLayout.LayoutParams(context.dp(24), context.dp(24)).apply { marginStart = context.dp(6) })
        bottom.addView(badge, LinearLayout.LayoutParams(WRAP_CONTENT, context.dp(22)).apply { marginStart = context.dp(6) })
        text.addView(top, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        text.addView(bottom, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = context.dp(3) })
        root.addView(text, LinearLayout.LayoutParams(0, context.dp(54), 1f))
        return Holder(root, avatar, title, time, preview, pin, badge)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(h: Holder, position: Int) {
        val chat = rows[position]
        val name = chat.optString("display_title")
        h.title.text = name
        h.avatar.bind(name, chat.optString("avatar_url").takeIf { it != "null" })
        h.time.text = formatChatTime(chat.optString("last_message_at"))
        val typingText = typing[chat.optString("id")]
        // An encrypted preview that was never decrypted has no text, so the lock placeholder shows.
        h.preview.text = typingText ?: chat.optString("last_message_preview").takeIf { it.isNotBlank() && it != "null" }
            ?: if (chat.optInt("last_message_encryption_version") == 1) "🔒 Зашифрованное сообщение" else ""
        h.preview.setTextColor(if (typingText != null) Palette.BLUE else Palette.secondary(h.root.context))
        val pinned = chat.optBoolean("pinned")
        h.pin.visibility = if (pinned) View.VISIBLE else View.GONE
        // Touching the pin starts the drag at once; the caller's touch helper does the rest.
        h.pin.setOnTouchListener { _, event -> if (pinned && event.actionMasked == MotionEvent.ACTION_DOWN) { onStartDrag(h, chat); true } else false }
        val unread = chat.optInt("unread_count")
        h.badge.visibility = if (unread > 0) View.VISIBLE else View.GONE
        h.badge.text = if (unread > 99) "99+" else unread.toString()
        h.root.setOnClickListener { onOpen(chat) }
        h.root.setOnLongClickListener { onLongPress(chat); true }
    }

    override fun getItemCount() = rows.size

    fun replace(values: List<JSONObject>) {
        rows.clear()
        rows.addAll(values)
        notifyDataSetChanged()
    }

    /** The rows in their current order, as a new list. */
    fun snapshot(): List<JSONObject> = rows.toList()

    /**
     * Applies a message.created event to its chat's row: the preview (text, or the kind's label),
     * the time, one more unread when someone else sent it, and the row moves to the top of the
     * unpinned chats. Pinned rows keep their place. A chat not in the list is left to the refresh.
     */
    fun applyRealtimeMessage(message: JSONObject, ownId: String) {
        val from = rows.indexOfFirst { it.optString("id") == message.optString("chat_id") }
        if (from < 0) return
        val chat = rows[from]
        chat.put("last_message_preview", message.optString("text").ifBlank { MessageAdapter.kindLabel(message.optString("kind")) })
        chat.put("last_message_at", message.optString("created_at"))
        if (message.optString("sender_id") != ownId) chat.put("unread_count", chat.optInt("unread_count") + 1)
        val to = if (chat.optBoolean("pinned")) from else rows.count { it.optBoolean("pinned") }
        rows.add(to, rows.removeAt(from))
        notifyItemMoved(from, to)
        notifyItemChanged(to)
    }

    /** Shows text in place of the chat's preview; null brings the preview back. */
    fun setTyping(chatId: String, text: String?) {
        if (text == null) typing.remove(chatId) else typing[chatId] = text
        val index = rows.indexOfFirst { it.optString("id") == chatId }
        if (index >= 0) notifyItemChanged(index)
    }

    /** Only pinned rows can be reordered, and only among themselves. */
    fun canMove(from: Int, to: Int): Boolean =
        from in rows.indices && to in rows.indices && rows[from].optBoolean("pinned") && rows[to].optBoolean("pinned")

    fun move(from: Int, to: Int): Boolean {
        if (!canMove(from, to)) return false
        rows.add(to, rows.removeAt(from))
        notifyItemMoved(from, to)
        return true
    }

    /** Ids of the pinned chats in their current order. */
    fun pinnedIds(): List<String> = rows.filter { it.optBoolean("pinned") }.map { it.optString("id") }
}
