package com.ralvevan.messenger

import kotlin.jvm.internal.AdaptedFunctionReference
import org.json.JSONObject

/**
 * toggleReaction returns a Thread, but this adapter discards it, so callers see a function
 * returning Unit.
 */
internal class ChatActivityToggleReactionReference(receiver: Any?) :
    AdaptedFunctionReference(
        3,
        receiver,
        ChatActivity::class.java,
        "toggleReaction",
        "toggleReaction(Lorg/json/JSONObject;Ljava/lang/String;Z)Ljava/lang/Thread;",
        8,
    ),
    (JSONObject, String, Boolean) -> Unit {
    override fun invoke(message: JSONObject, reaction: String, flag: Boolean) {
        (this.receiver as ChatActivity).toggleReaction(message, reaction, flag)
    }
}
