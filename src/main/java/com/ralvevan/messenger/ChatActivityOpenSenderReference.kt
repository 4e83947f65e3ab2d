package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Bound reference to openSender; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenSenderReference(private val receiver: Any?) :
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        (this.receiver as ChatActivity).openSender(message)
    }
}
