package com.ralvevan.messenger

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Holds every view and state object the click handler needs; handleClick38 receives them in
 * exactly this constructor order, followed by the clicked view.
 */
class ChatActivityExternalSyntheticLambda38(val activity: ChatActivity, val textView: TextView, val items: List<*>, val ref: Ref.ObjectRef<*>, val set: LinkedHashSet<*>, val recyclerView: RecyclerView, val secondRef: Ref.ObjectRef<*>, val frameLayout: FrameLayout, val firstLayout: LinearLayout, val secondLayout: LinearLayout, val editText: EditText, val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.handleClick38(activity, textView, items, ref, set, recyclerView, secondRef, frameLayout, firstLayout, secondLayout, editText, dialog, view)
    }
}
