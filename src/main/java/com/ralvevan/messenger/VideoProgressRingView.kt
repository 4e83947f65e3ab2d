/*
 * Draws a circular progress ring: a faint full-circle track, with a white arc over it running
 * clockwise from the top and sized by progress. When interactive is set, a knob is drawn at the
 * arc's end. Both setters trigger a redraw.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class VideoProgressRingView(context: Context) : View(context) {
    var progress = 0f
        set(value) {
            // Values are clamped to 0..1, e.g. 1.4 draws a full circle and -0.2 draws no arc.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }
    var interactive = false
        set(value) {
            field = value
            invalidate()
        }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dp(3).toFloat()
        color = 0x55ffffff
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dp(3).toFloat()
        color = Color.WHITE
    }
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring is inset by 10dp plus half the stroke, so the round caps and the knob stay
        // inside the view.
        val padding = context.dp(10) + track.strokeWidth / 2f
        bounds.set(padding, padding, width - padding, height - padding)
        canvas.drawArc(bounds, -90f, 360f, false, track)
        canvas.drawArc(bounds, -90f, 360f * progress, false, paint)
        if (interactive) {
            // -90° is the top of the ring; progress 0.25 gives 0°, which puts the knob at the
            // right edge, centerX + width/2.
            val angle = Math.toRadians((-90f + 360f * progress).toDouble())
            val knobX = bounds.centerX() + cos(angle).toFloat() * bounds.width() / 2f
            val knobY = bounds.centerY() + sin(angle).toFloat() * bounds.height() / 2f
            // A dark 8dp disc is drawn behind a 6dp stroked ring.
            canvas.drawCircle(knobX, knobY, context.dp(8).toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x88000000.toInt() })
            canvas.drawCircle(knobX, knobY, context.dp(6).toFloat(), paint)
        }
    }
}
