package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Passes the message, text, start and end to setQuote in this order; the receiver must be a
 * ChatActivity.
 */
internal class ChatActivitySetQuoteReference(private val receiver: Any?) :
    (JSONObject, String, Int, Int) -> Unit {
    override fun invoke(message: JSONObject, text: String, start: Int, end: Int) {
        (this.receiver as ChatActivity).setQuote(message, text, start, end)
    }
}
