package com.ralvevan.messenger

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Forwards a click, with every captured value unchanged, to ChatActivity.onReactionChipClick.
 */
class PresentReactionChipClickListener(val dialog: Ref.ObjectRef<BottomSheetDialog>, val activity: ChatActivity, val message: JSONObject, val emoji: String, val myReactions: Set<String>) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.onReactionChipClick(dialog, activity, message, emoji, myReactions, view)
    }
}
