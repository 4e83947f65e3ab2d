package com.ralvevan.messenger

import android.view.View
import org.json.JSONObject

/**
 * The receiver must be a ChatActivity.
 */
internal class ChatActivityHandleMessageActionReference(private val receiver: Any?) :
    (JSONObject, View, Boolean) -> Unit {
    override fun invoke(message: JSONObject, view: View, flag: Boolean) {
        (this.receiver as ChatActivity).handleMessageAction(message, view, flag)
    }
}
