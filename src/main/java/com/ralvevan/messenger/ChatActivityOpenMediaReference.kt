package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Bound reference to openMedia; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenMediaReference(private val receiver: Any?) :
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        (this.receiver as ChatActivity).openMedia(message)
    }
}
