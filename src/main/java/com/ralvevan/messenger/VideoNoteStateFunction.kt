package com.ralvevan.messenger

import kotlin.Unit

import org.json.JSONObject

internal class VideoNoteStateFunction(private val receiver: ChatActivity) :
    Function2<JSONObject, Boolean, Unit> {
    /**
     * Receiver is the activity given to the constructor, so this cast always succeeds.
     */
    override fun invoke(message: JSONObject, atEnd: Boolean) = (receiver as ChatActivity).onVideoNoteState(message, atEnd)
}
