/*
 * Click handler for one photo row in the album-photo chooser. It forwards the values captured when
 * the row was built to the confirmation step, which dismisses that chooser sheet first.
 */
package com.ralvevan.messenger

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Passes its five captured values, plus the clicked view, to confirmAlbumPhotoDelete.
 */
class AlbumPhotoDeleteClickListener(val dialog: Ref.ObjectRef<BottomSheetDialog>, val label: String, val activity: ChatActivity, val message: JSONObject, val attachmentId: String) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.confirmAlbumPhotoDelete(dialog, label, activity, message, attachmentId, view)
    }
}
