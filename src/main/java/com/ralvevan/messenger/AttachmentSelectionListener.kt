/*
 * Callback that takes the current list of picked gallery items. It asks the gallery adapter to
 * redraw its selection marks, then passes the list to ChatActivity.updateAttachmentSelection along
 * with the shared selection holder and the footer, caption and choice views it was built with.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class AttachmentSelectionListener(
    private val galleryAdapter: Ref.ObjectRef<GalleryAdapter>,
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val footer: FrameLayout,
    private val captionRow: LinearLayout,
    private val choices: LinearLayout,
    private val activity: ChatActivity,
    private val caption: EditText,
) : (List<Uri>) -> Unit {
    /**
     * The adapter is read from its Ref on each call, not at construction, so it can be assigned
     * after this listener is created.
     */
    override fun invoke(items: List<Uri>) {
        // The gallery adapter is assigned late; using it before that is an error
        val adapter = galleryAdapter.element
            ?: throw UninitializedPropertyAccessException("lateinit property galleryAdapter has not been initialized")
        adapter.refreshSelection()
        ChatActivity.updateAttachmentSelection(selected, footer, captionRow, choices, activity, caption, items)
    }
}
