package com.ralvevan.messenger

import kotlin.Unit

internal class MarkChatReadAction(
    private val view: JumpToLatestView,
    private val activity: ChatActivity
) : Function0<Unit> {
    override fun invoke() {
        // Any failure, including a missing "id", is dropped silently.
        runCatching {
            Api.request("/chats/${activity.chat.getString("id")}/read", "POST")
        }
    }
}
