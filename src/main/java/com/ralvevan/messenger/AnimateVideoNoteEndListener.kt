/*
 * Lays out the holder's media frame again once the video note animation ends.
 */
package com.ralvevan.messenger

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimateVideoNoteEndListener internal constructor(private val holder: MessageAdapter.Holder) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        holder.mediaFrame.requestLayout()
    }
}
