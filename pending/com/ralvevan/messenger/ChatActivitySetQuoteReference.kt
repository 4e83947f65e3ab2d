package com.ralvevan.messenger

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Passes the message, text, start and end to setQuote in this order; the receiver must be a
 * ChatActivity.
 */
internal class ChatActivitySetQuoteReference(receiver: Any?) :
    FunctionReferenceImpl(
        4,
        receiver,
        ChatActivity::class.java,
        "setQuote",
        "setQuote(Lorg/json/JSONObject;Ljava/lang/String;II)V",
        0,
    ),
    (JSONObject, String, Int, Int) -> Unit {
    override fun invoke(message: JSONObject, text: String, start: Int, end: Int) {
        (this.receiver as ChatActivity).setQuote(message, text, start, end)
    }
}
