/*
 * Copies playback progress into the floating video ring, or does nothing while no ring exists.
 */
package com.ralvevan.messenger

class FloatingVideoProgressListener(private val activity: ChatActivity) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        activity.floatingVideoRing?.progress = progress
    }
}
