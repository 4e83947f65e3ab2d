package com.ralvevan.messenger

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Bound reference to openSender; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenSenderReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        ChatActivity::class.java,
        "openSender",
        "openSender(Lorg/json/JSONObject;)V",
        0,
    ),
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        (this.receiver as ChatActivity).openSender(message)
    }
}
