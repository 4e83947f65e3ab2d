/*
 * When an expanded video note finishes, this removes its id from the expanded set, reports the
 * collapsed state and refreshes its row.
 */
package com.ralvevan.messenger

import org.json.JSONObject

internal class AnimateVideoNoteCompletion(private val nowExpanded: Boolean, private val adapter: MessageAdapter, private val id: String, private val message: JSONObject, private val holder: MessageAdapter.Holder) : () -> Unit {
    override fun invoke() {
        if (nowExpanded) {
            adapter.expandedVideoIds.remove(id)
            adapter.onVideoNoteState(message, false)
            val index = adapter.rows.indexOfFirst { it.optString("id") == id }
            // The row index is looked up by id when the note finishes; an id that is no longer
            // present (-1) skips the refresh.
            if (index >= 0) holder.root.post { adapter.notifyItemChanged(index) }
        }
    }
}
