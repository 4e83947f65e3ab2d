/*
 * Opens the location preview for a message, using the context of the holder's root view.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class OpenLocationPreview(private val holder: MessageAdapter.Holder, private val message: JSONObject) : () -> Unit {
    override fun invoke() {
        YandexLocationPreviewView.open(holder.root.context, message)
    }
}
