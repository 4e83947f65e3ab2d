/*
 * On every scroll, toggles the jump-to-bottom button. When the user is back near the end with
 * unseen messages counted, it clears that count and marks the chat read on a worker thread.
 */
package com.ralvevan.messenger

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.concurrent.thread

internal class ChatScrollListener(private val activity: ChatActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lm = rv.layoutManager as LinearLayoutManager
        // With 10 items, the last visible position must be below 8 to count as far from the
        // bottom; an empty list never is.
        val farFromBottom = activity.adapter.itemCount > 0 && lm.findLastVisibleItemPosition() < activity.adapter.itemCount - 2
        activity.bottomButton.visibility = if (farFromBottom) View.VISIBLE else View.GONE
        activity.updateFloatingVideo()
        if (!farFromBottom && activity.unseenWhileAway > 0) {
            activity.unseenWhileAway = 0
            activity.updateBottomIndicator()
            thread { runCatching { Api.request("/chats/${activity.chat.getString("id")}/read", "POST") } }
        }
    }
}
