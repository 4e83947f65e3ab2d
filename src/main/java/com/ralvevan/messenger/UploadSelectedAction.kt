/*
 * Closes the picker sheet and queues the selected photos for upload with the caption text, trimmed
 * of leading and trailing whitespace. A blank caption becomes an empty string.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

internal class UploadSelectedAction(
    private val activity: ChatActivity,
    private val caption: EditText,
    private val dialog: BottomSheetDialog,
    private val selected: Ref.ObjectRef<List<Uri>>
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        activity.uploadPhotoQueue(selected.element, caption.text.toString().trim())
    }
}
