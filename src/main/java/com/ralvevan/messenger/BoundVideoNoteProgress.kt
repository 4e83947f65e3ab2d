/*
 * Copies playback progress into the holder's progress bar when the note was bound expanded.
 */
package com.ralvevan.messenger

internal class BoundVideoNoteProgress(private val expanded: Boolean, private val holder: MessageAdapter.Holder) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        if (expanded) holder.videoProgress.progress = progress
    }
}
