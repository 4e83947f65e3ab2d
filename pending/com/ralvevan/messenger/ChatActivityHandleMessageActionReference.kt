package com.ralvevan.messenger

import android.view.View
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Arity 3 and the signature string must match handleMessageAction's parameters; the receiver must
 * be a ChatActivity.
 */
internal class ChatActivityHandleMessageActionReference(receiver: Any?) :
    FunctionReferenceImpl(
        3,
        receiver,
        ChatActivity::class.java,
        "handleMessageAction",
        "handleMessageAction(Lorg/json/JSONObject;Landroid/view/View;Z)V",
        0,
    ),
    (JSONObject, View, Boolean) -> Unit {
    override fun invoke(message: JSONObject, view: View, flag: Boolean) {
        (this.receiver as ChatActivity).handleMessageAction(message, view, flag)
    }
}
