package com.ralvevan.messenger

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Passes its five captured values, plus the clicked view, to handleClick30.
 */
class ChatActivityExternalSyntheticLambda30(val ref: Ref.ObjectRef<*>, val text: String, val activity: ChatActivity, val message: JSONObject, val value: String) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.handleClick30(ref, text, activity, message, value, view)
    }
}
