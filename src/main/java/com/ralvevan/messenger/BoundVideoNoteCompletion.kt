/*
 * When playback finishes, collapses the message's video note through the adapter, but only if it
 * was bound expanded.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class BoundVideoNoteCompletion(private val expanded: Boolean, private val adapter: MessageAdapter, private val message: JSONObject) : () -> Unit {
    override fun invoke() {
        if (expanded) adapter.collapseVideoNote(message)
    }
}
