package com.ralvevan.messenger

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to openMention; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenMentionReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        ChatActivity::class.java,
        "openMention",
        "openMention(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(mention: String) {
        (this.receiver as ChatActivity).openMention(mention)
    }
}
