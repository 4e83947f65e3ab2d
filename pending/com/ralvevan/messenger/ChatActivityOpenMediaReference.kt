package com.ralvevan.messenger

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Bound reference to openMedia; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenMediaReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        ChatActivity::class.java,
        "openMedia",
        "openMedia(Lorg/json/JSONObject;)V",
        0,
    ),
    (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        (this.receiver as ChatActivity).openMedia(message)
    }
}
