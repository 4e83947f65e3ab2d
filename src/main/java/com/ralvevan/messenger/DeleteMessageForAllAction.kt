/*
 * Deletes the given message through ChatActivity.deleteMessage, with its second argument set to
 * true.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class DeleteMessageForAllAction(private val activity: ChatActivity, private val message: JSONObject) :
    () -> Unit {
    override fun invoke() {
        activity.deleteMessage(message, true)
    }
}
