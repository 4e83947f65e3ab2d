/*
 * Send handler for the gallery preview: it dismisses the bottom sheet, then queues the chosen
 * items for upload with the preview's caption.
 */
package com.ralvevan.messenger

import android.net.Uri

import com.google.android.material.bottomsheet.BottomSheetDialog

class PreviewSendListener(
    private val dialog: BottomSheetDialog,
    private val activity: ChatActivity,
) : (List<Uri>, String) -> Unit {
    override fun invoke(items: List<Uri>, previewCaption: String) {
        dialog.dismiss()
        activity.uploadPhotoQueue(items, previewCaption)
    }
}
