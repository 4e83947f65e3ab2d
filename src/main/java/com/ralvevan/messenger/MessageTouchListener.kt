/*
 * Sends each touch on a message's text to the adapter's shared handler. The gesture start
 * coordinates are kept in mutable float refs, so each event can see the values written by earlier
 * ones.
 */
package com.ralvevan.messenger

import android.content.Context
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MessageTouchListener(
    val startX: Ref.FloatRef,
    val startY: Ref.FloatRef,
    val context: Context,
    val adapter: MessageAdapter,
    val message: JSONObject,
    val holder: MessageAdapter.Holder
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean =
        MessageAdapter.handleMessageTextTouch(startX, startY, context, adapter, message, holder, view, event)
}
