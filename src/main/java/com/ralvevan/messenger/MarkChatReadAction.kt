/*
 * Posts a read mark for the current chat; runCatching swallows any request failure, so callers see
 * nothing.
 */
package com.ralvevan.messenger

internal class MarkChatReadAction(
    private val view: JumpToLatestView,
    private val activity: ChatActivity
) : () -> Unit {
    override fun invoke() {
        runCatching {
            Api.request("/chats/${activity.chat.getString("id")}/read", "POST")
        }
    }
}
