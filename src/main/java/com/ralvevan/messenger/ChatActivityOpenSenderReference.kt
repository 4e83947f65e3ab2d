/*
 * Exposes ChatActivity.openSender as a one-argument function value that passes the message JSON
 * object through unchanged.
 */
package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Bound reference to openSender.
 */
internal class ChatActivityOpenSenderReference(private val activity: ChatActivity) :
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        activity.openSender(message)
    }
}
