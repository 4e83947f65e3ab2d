/*
 * Records an upload's progress into the visual entry at index, then redraws the pending message
 * for clientId on the UI thread.
 */
package com.ralvevan.messenger

import org.json.JSONArray

class UploadProgressListener(
    private val visual: JSONArray,
    private val index: Int,
    private val activity: ChatActivity,
    private val clientId: String,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // An out-of-range index skips the write but still triggers the redraw.
        visual.optJSONObject(index)?.put("progress", progress)
        activity.runOnUiThread { activity.adapter.updatePending(clientId, visual) }
    }
}
