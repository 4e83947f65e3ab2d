/*
 * Passes playback progress to the holder's progress bar, but only while the note is expanded.
 */
package com.ralvevan.messenger

internal class AnimateVideoNoteProgress(private val nowExpanded: Boolean, private val holder: MessageAdapter.Holder) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        if (nowExpanded) holder.videoProgress.progress = progress
    }
}
