/*
 * Exposes ChatActivity.openMedia as a one-argument function value that passes the message JSON
 * object through unchanged.
 */
package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Bound reference to openMedia.
 */
internal class ChatActivityOpenMediaReference(private val activity: ChatActivity) :
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        activity.openMedia(message)
    }
}
