/*
 * Opens a preview of the local gallery at the tapped position. The preview shares the gallery's
 * selectedSet. It reports selection changes through an AttachmentSelectionListener, so the grid
 * and attachment footer stay in step. It sends through a PreviewSendListener, which closes the
 * bottom sheet before uploading.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

class PreviewOpenListener(
    private val activity: ChatActivity,
    private val photos: List<Uri>,
    private val selectedSet: LinkedHashSet<Uri>,
    private val galleryAdapter: Ref.ObjectRef<GalleryAdapter>,
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val footer: FrameLayout,
    private val captionRow: LinearLayout,
    private val choices: LinearLayout,
    private val caption: EditText,
    private val dialog: BottomSheetDialog,
) : (Int) -> Unit {
    /**
     * A fresh dialog and fresh listeners are built on each tap, and position indexes into photos.
     */
    override fun invoke(position: Int) {
        LocalGalleryPreviewDialog(
            activity,
            photos,
            position,
            selectedSet,
            AttachmentSelectionListener(galleryAdapter, selected, footer, captionRow, choices, activity, caption),
            PreviewSendListener(dialog, activity),
        ).show()
    }
}
