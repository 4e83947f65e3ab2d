package com.ralvevan.messenger

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONObject

private class VideoNoteStateFunction(activity: ChatActivity) :
    FunctionReferenceImpl(2, activity, ChatActivity::class.java, "onVideoNoteState", "onVideoNoteState(Lorg/json/JSONObject;Z)V", 0),
    Function2<JSONObject, Boolean, Unit> {
    /**
     * Receiver is the activity given to the constructor, so this cast always succeeds.
     */
    override fun invoke(message: JSONObject, atEnd: Boolean) = (receiver as ChatActivity).onVideoNoteState(message, atEnd)
}
