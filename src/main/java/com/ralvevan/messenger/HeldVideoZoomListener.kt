/*
 * Pinch-zoom handler for the activity's video camera. It raises the shared pinch flag when a
 * gesture starts, and it scales the activity's stored zoom ratio on each gesture step.
 */
package com.ralvevan.messenger

import android.view.ScaleGestureDetector

import kotlin.jvm.internal.Ref

class HeldVideoZoomListener(
    private val pinch: Ref.BooleanRef,
    private val activity: ChatActivity,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        pinch.element = true
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returns false, so the step is not consumed, while no camera or zoom state is available.
        val cam = activity.videoCamera ?: return false
        val zs = cam.cameraInfo.zoomState.value ?: return false
        // Each step multiplies the stored ratio, so steps compound. For example, 2.0 with
        // scaleFactor 1.1 gives 2.2, which is then clamped to the camera's reported range.
        activity.videoZoomRatio =
            (activity.videoZoomRatio * detector.scaleFactor)
                .coerceIn(zs.minZoomRatio, zs.maxZoomRatio)
        cam.cameraControl.setZoomRatio(activity.videoZoomRatio)
        return true
    }
}
