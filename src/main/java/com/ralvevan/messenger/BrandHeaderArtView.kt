/*
 * Draws a decorative outline of two overlapping speech bubbles, each with a small triangular tail,
 * plus a bold "A" over the second bubble. Every coordinate is a fraction of the view's current
 * width and height, so the drawing scales with whatever size the layout gives it.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class BrandHeaderArtView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = context.dp(2).toFloat(); color = 0x59FFFFFF }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x70FFFFFF; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Recomputed on each draw as one dp, raised to at least 2 pixels, replacing the 2 dp set
        // when the paint was created.
        paint.strokeWidth = context.dp(1).toFloat().coerceAtLeast(2f)
        // Corner radius is 13 percent of the height, shared by both bubbles.
        val radius = h * .13f
        canvas.drawRoundRect(RectF(w * .12f, h * .18f, w * .68f, h * .66f), radius, radius, paint)
        val tail = Path().apply { moveTo(w * .25f, h * .66f); lineTo(w * .18f, h * .82f); lineTo(w * .40f, h * .66f) }
        canvas.drawPath(tail, paint)
        canvas.drawRoundRect(RectF(w * .38f, h * .34f, w * .91f, h * .82f), radius, radius, paint)
        val tail2 = Path().apply { moveTo(w * .74f, h * .82f); lineTo(w * .87f, h * .94f); lineTo(w * .84f, h * .78f) }
        canvas.drawPath(tail2, paint)
        textPaint.textSize = h * .38f
        // Shifting the baseline by half of ascent plus descent centers the glyph vertically on 58
        // percent of the height.
        canvas.drawText("A", w * .57f, h * .58f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint)
    }
}
