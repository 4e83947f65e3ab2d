/*
 * Shows or hides the attachment sheet's footer whenever the bottom sheet changes state. The footer
 * slides away only when the sheet is fully expanded, nothing is selected and the caption lacks
 * focus.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlin.jvm.internal.Ref

internal class AttachmentSheetCallback(
    private val caption: EditText,
    private val footer: FrameLayout,
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val activity: ChatActivity
) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        val hidden = newState == BottomSheetBehavior.STATE_EXPANDED &&
            selected.element.isEmpty() &&
            !caption.hasFocus()
        if (hidden) {
            // Fades out while moving down by activity.dp(72). INVISIBLE rather than GONE is set
            // only after the animation ends, so the footer keeps its layout space.
            footer.animate().alpha(0f).translationY(activity.dp(72).toFloat())
                .setDuration(150)
                .withEndAction { footer.visibility = View.INVISIBLE }
                .start()
        } else {
            footer.visibility = View.VISIBLE
            footer.animate().alpha(1f).translationY(0f).setDuration(170).start()
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
}
