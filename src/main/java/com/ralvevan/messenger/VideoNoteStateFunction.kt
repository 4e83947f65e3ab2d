/*
 * Forwards each video note state change, with its message and expanded flag, to
 * ChatActivity.onVideoNoteState.
 */
package com.ralvevan.messenger


import org.json.JSONObject

internal class VideoNoteStateFunction(private val activity: ChatActivity) :
    (JSONObject, Boolean) -> Unit {
    override fun invoke(message: JSONObject, expanded: Boolean) = activity.onVideoNoteState(message, expanded)
}
