/*
 * Covers its area with a bitmap snapshot and reveals what lies beneath through a circle that grows
 * from centerX, centerY. start animates the radius and invalidates on each update, and onDraw
 * draws the snapshot with the circle clipped out. When the animation ends or is cancelled, release
 * recycles the snapshot, removes the view from its parent and calls onFinished. start reads width
 * and height, so the view must be laid out before it is called.
 */
package com.ralvevan.messenger

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import kotlin.math.hypot
import kotlin.math.max

internal class ThemeRevealOverlay(
    context: Context,
    private val snapshot: Bitmap,
    private val centerX: Int,
    private val centerY: Int,
    private val onFinished: () -> Unit = {}
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val revealPath = Path()
    private val snapshotBounds = RectF()
    private var radius = 0f
    private var released = false

    init {
        // Being clickable consumes touches, so views below cannot be tapped during the reveal.
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        snapshotBounds.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    // The old snapshot stays visible only outside the growing circle.
    override fun onDraw(canvas: Canvas) {
        // After release the bitmap is recycled, and drawing a recycled bitmap throws.
        if (snapshot.isRecycled) return
        revealPath.reset()
        revealPath.addCircle(centerX.toFloat(), centerY.toFloat(), radius, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipOutPath(revealPath)
        canvas.drawBitmap(snapshot, null, snapshotBounds, paint)
        canvas.restoreToCount(save)
    }

    fun start() {
        // The end radius reaches the farthest corner: in a 1080 by 1920 view centred at 1000, 100
        // it is hypot(1000, 1820), about 2077.
        val endRadius = hypot(
            max(centerX, width - centerX).toDouble(),
            max(centerY, height - centerY).toDouble()
        ).toFloat()
        ValueAnimator.ofFloat(0f, endRadius).also { animator ->
            animator.duration = 500
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener { radius = it.animatedValue as Float; invalidate() }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = release()
                override fun onAnimationCancel(animation: Animator) = release()
            })
            animator.start()
        }
    }

    private fun release() {
        // Cancelling an animator also delivers an end callback, so this flag makes the cleanup run
        // only once.
        if (released) return
        released = true
        snapshot.recycle()
        (parent as? ViewGroup)?.removeView(this)
        onFinished()
    }
}
