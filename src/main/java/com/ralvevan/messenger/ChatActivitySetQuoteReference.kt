package com.ralvevan.messenger

import org.json.JSONObject

/**
 * Passes the message, text, start and end to setQuote in this order.
 */
internal class ChatActivitySetQuoteReference(private val activity: ChatActivity) :
    (JSONObject, String, Int, Int) -> Unit {
    override fun invoke(message: JSONObject, text: String, start: Int, end: Int) {
        activity.setQuote(message, text, start, end)
    }
}
