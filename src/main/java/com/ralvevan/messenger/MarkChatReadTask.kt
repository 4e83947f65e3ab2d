/*
 * Tells the server the activity's chat has been read and ignores any failure.
 */
package com.ralvevan.messenger

internal class MarkChatReadTask(
    private val activity: ChatActivity,
) : () -> Unit {
    override fun invoke() {
        runCatching { Api.request("/chats/${activity.chat.getString("id")}/read", "POST") }
    }
}
