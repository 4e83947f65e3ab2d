/*
 * Closes the picker sheet and passes the current selection to uploadOriginalPhotoQueue.
 * selected.element is read at tap time, not at construction.
 */
package com.ralvevan.messenger

import android.net.Uri

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

internal class UploadOriginalAction(
    private val activity: ChatActivity,
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val dialog: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.uploadOriginalPhotoQueue(selected.element)
    }
}
