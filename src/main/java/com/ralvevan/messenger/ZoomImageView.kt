/*
 * Zooms and pans an image by changing the view's own scale and translation rather than the image
 * matrix. Every touch goes first to a pinch detector and a tap detector, and then to
 * onTouchEvent's own pan handling; all three share the zoom field. While zoom is above 1.02, the
 * parent is asked not to intercept touches so panning stays in this view. Translation is clamped
 * so that, at the current zoom, the scaled content never moves its edges inside the view's bounds.
 */
package com.ralvevan.messenger

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class ZoomImageView(context: Context) : AppCompatImageView(context) {
    private var zoom = 1f
    private var lastX = 0f
    private var lastY = 0f
    var onSingleTap: (() -> Unit)? = null
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each pinch step multiplies zoom: 4 × 1.5 = 6, which is clamped to 5.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 5f)
            scaleX = zoom; scaleY = zoom
            if (zoom == 1f) { translationX = 0f; translationY = 0f } else clampTranslation()
            parent?.requestDisallowInterceptTouchEvent(zoom > 1.02f)
            return true
        }
        override fun onScaleBegin(detector: ScaleGestureDetector) = true
    })
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector see the rest of the gesture, which double tap
        // and confirmed single tap both need.
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Toggles between unzoomed and 2.5x, recentring on both changes, so no clamping is
            // needed.
            zoom = if (zoom > 1.02f) 1f else 2.5f
            animate().scaleX(zoom).scaleY(zoom).translationX(0f).translationY(0f).setDuration(180).start()
            parent?.requestDisallowInterceptTouchEvent(zoom > 1.02f)
            return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onSingleTap?.invoke(); return true }
    })
    init { scaleType = ImageView.ScaleType.FIT_CENTER; isClickable = true }
    /**
     * Always returns true so this view gets the whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event); gestures.onTouchEvent(event)
        when (event.actionMasked) {
            // Screen coordinates: the view's own coordinates move with its translation and scale.
            MotionEvent.ACTION_DOWN -> { lastX = event.rawX; lastY = event.rawY; if (zoom > 1.02f) parent?.requestDisallowInterceptTouchEvent(true) }
            // Panning pauses during a pinch so the two gestures do not both move the image.
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && zoom > 1.02f) {
                translationX += event.rawX - lastX; translationY += event.rawY - lastY
                clampTranslation(); lastX = event.rawX; lastY = event.rawY
            }
            // Resets the anchor to a finger that stays (the next first pointer), so the pan does
            // not jump when a finger lifts; its offset from the first pointer is scaled to screen.
            MotionEvent.ACTION_POINTER_UP -> (if (event.actionIndex == 0) 1 else 0).let { keep ->
                lastX = event.rawX + (event.getX(keep) - event.x) * scaleX; lastY = event.rawY + (event.getY(keep) - event.y) * scaleY
            }
            // Gives interception back to the parent once the gesture ends.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }; return true
    }
    private fun clampTranslation() {
        // Scaling runs from the centre, so at width 1000 and zoom 2 the content reaches 500 px
        // past each side, and translation may range over ±500.
        val maxX = width * (zoom - 1f) / 2f
        val maxY = height * (zoom - 1f) / 2f
        translationX = translationX.coerceIn(-maxX, maxX); translationY = translationY.coerceIn(-maxY, maxY)
    }
}
