/*
 * Exposes ChatActivity.openMention as a function value that passes the mention string through
 * unchanged.
 */
package com.ralvevan.messenger


/**
 * Bound reference to openMention.
 */
internal class ChatActivityOpenMentionReference(private val activity: ChatActivity) :
    (String) -> Unit {
    override fun invoke(mention: String) {
        activity.openMention(mention)
    }
}
