package com.ralvevan.messenger

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Forwards a click, with every captured value unchanged, to ChatActivity.handleClick46.
 */
class ChatActivityExternalSyntheticLambda46(val ref: Ref.ObjectRef<*>, val activity: ChatActivity, val message: JSONObject, val value: String, val set: Set<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.handleClick46(ref, activity, message, value, set, view)
    }
}
