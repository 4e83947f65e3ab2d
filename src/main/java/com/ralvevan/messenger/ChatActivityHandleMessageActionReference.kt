/*
 * Exposes ChatActivity.handleMessageAction as a three-argument function value, passing the
 * message, its view and the long-press flag through unchanged.
 */
package com.ralvevan.messenger

import android.view.View
import org.json.JSONObject

internal class ChatActivityHandleMessageActionReference(private val activity: ChatActivity) :
    (JSONObject, View, Boolean) -> Unit {
    override fun invoke(message: JSONObject, view: View, longPress: Boolean) {
        activity.handleMessageAction(message, view, longPress)
    }
}
