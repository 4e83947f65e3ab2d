/*
 * Callback that passes a changed selection list straight to ChatActivity.updateAttachmentSelection
 * with the views and shared holder captured at construction. Unlike AttachmentSelectionListener,
 * it leaves the gallery adapter alone.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class AttachmentSelectionUpdater(
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val footer: FrameLayout,
    private val captionRow: LinearLayout,
    private val choices: LinearLayout,
    private val activity: ChatActivity,
    private val caption: EditText,
) : (List<Uri>) -> Unit {
    override fun invoke(items: List<Uri>) {
        ChatActivity.updateAttachmentSelection(selected, footer, captionRow, choices, activity, caption, items)
    }
}
