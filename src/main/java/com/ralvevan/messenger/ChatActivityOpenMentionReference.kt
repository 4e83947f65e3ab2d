package com.ralvevan.messenger


/**
 * Bound reference to openMention; invoke throws unless the receiver is a ChatActivity.
 */
internal class ChatActivityOpenMentionReference(private val receiver: Any?) :
    (String) -> Unit {
    override fun invoke(mention: String) {
        (this.receiver as ChatActivity).openMention(mention)
    }
}
