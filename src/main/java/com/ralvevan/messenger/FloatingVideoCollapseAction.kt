/*
 * Collapses the adapter's expanded video first, then hides the floating video overlay.
 */
package com.ralvevan.messenger

class FloatingVideoCollapseAction(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.adapter.collapseExpandedVideo()
        activity.hideFloatingVideo()
    }
}
