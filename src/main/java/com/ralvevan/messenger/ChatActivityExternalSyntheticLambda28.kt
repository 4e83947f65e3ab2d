package com.ralvevan.messenger

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Forwards a click, with every captured value unchanged, to ChatActivity.handleClick28.
 */
class ChatActivityExternalSyntheticLambda28(val ref: Ref.ObjectRef<*>, val activity: ChatActivity, val message: JSONObject, val value: String, val set: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.handleClick28(ref, activity, message, value, set, view)
    }
}
