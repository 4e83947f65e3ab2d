/*
 * Exposes ChatActivity.toggleReaction as a function value, passing the message, the reaction
 * string and the selected flag in that order.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class ChatActivityToggleReactionReference(private val activity: ChatActivity) :
    (JSONObject, String, Boolean) -> Unit {
    override fun invoke(message: JSONObject, reaction: String, selected: Boolean) {
        activity.toggleReaction(message, reaction, selected)
    }
}
