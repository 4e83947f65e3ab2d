package com.ralvevan.messenger

import kotlin.Unit

import org.json.JSONObject

internal class VideoNoteStateFunction(private val activity: ChatActivity) :
    Function2<JSONObject, Boolean, Unit> {
    override fun invoke(message: JSONObject, expanded: Boolean) = activity.onVideoNoteState(message, expanded)
}
