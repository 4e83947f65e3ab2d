/*
 * Draws a rounded chat bubble, optionally with a curved tail at the bottom right for outgoing
 * messages or the bottom left for incoming ones. draw builds the rounded rectangle inside the
 * bounds, merges the tail shape into the same path and fills it, then strokes only the rectangle.
 * Every size is a fixed value multiplied by density. setAlpha and setColorFilter apply to both
 * paints.
 */
package com.ralvevan.messenger

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class TelegramBubbleDrawable(
    private val fillColor: Int,
    private val strokeColor: Int,
    private val outgoing: Boolean,
    private val showTail: Boolean,
    private val density: Float
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fillColor
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = strokeColor
        // At least one pixel even when density is below 1.
        strokeWidth = density.coerceAtLeast(1f)
    }
    /**
     * The paths and rect are reset and rebuilt on every draw rather than allocated there.
     */
    private val path = Path()
    private val tailPath = Path()
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val strokeInset = stroke.strokeWidth / 2f
        val tailWidth = if (showTail) 18f * density else 0f
        // The rectangle is inset by half the stroke so the stroke is not clipped, and by the tail
        // width on the tail side so the tip stays inside the bounds: with density 2 and width 200,
        // an outgoing bubble spans 1 to 163 and its tip sits at 199.
        val leftInset = strokeInset + if (showTail && !outgoing) tailWidth else 0f
        val rightInset = strokeInset + if (showTail && outgoing) tailWidth else 0f
        rect.set(
            leftInset,
            strokeInset,
            bounds.width().toFloat() - rightInset,
            bounds.height().toFloat() - strokeInset
        )
        val radius = 12f * density

        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        if (showTail) {
            val bottomY = rect.bottom
            tailPath.reset()
            if (outgoing) {
                // The tail starts 13 × density inside the right edge and 17 × density above the
                // bottom, curves out to the tip 1.5 × density above the bottom, and returns along
                // two more curves to its start.
                tailPath.moveTo(rect.right - 13f * density, bottomY - 17f * density)
                tailPath.cubicTo(
                    rect.right - 9f * density,
                    bottomY - 10f * density,
                    rect.right - 3f * density,
                    bottomY - 5f * density,
                    rect.right + tailWidth,
                    bottomY - 1.5f * density
                )
                tailPath.cubicTo(
                    rect.right + 10f * density,
                    bottomY - 2f * density,
                    rect.right + 4f * density,
                    bottomY - 9f * density,
                    rect.right - 3f * density,
                    bottomY - 14f * density
                )
                tailPath.cubicTo(
                    rect.right - 6f * density,
                    bottomY - 16f * density,
                    rect.right - 10f * density,
                    bottomY - 17f * density,
                    rect.right - 13f * density,
                    bottomY - 17f * density
                )
            } else {
                // Mirror of the outgoing tail across the left edge.
                tailPath.moveTo(rect.left + 13f * density, bottomY - 17f * density)
                tailPath.cubicTo(
                    rect.left + 9f * density,
                    bottomY - 10f * density,
                    rect.left + 3f * density,
                    bottomY - 5f * density,
                    rect.left - tailWidth,
                    bottomY - 1.5f * density
                )
                tailPath.cubicTo(
                    rect.left - 10f * density,
                    bottomY - 2f * density,
                    rect.left - 4f * density,
                    bottomY - 9f * density,
                    rect.left + 3f * density,
                    bottomY - 14f * density
                )
                tailPath.cubicTo(
                    rect.left + 6f * density,
                    bottomY - 16f * density,
                    rect.left + 10f * density,
                    bottomY - 17f * density,
                    rect.left + 13f * density,
                    bottomY - 17f * density
                )
            }
            tailPath.close()
            // The union turns bubble and tail into one outline, so the overlap is filled only
            // once.
            path.op(tailPath, Path.Op.UNION)
        }
        canvas.drawPath(path, fill)
        // The stroke follows only the rectangle, not the tail, and is skipped when the stroke
        // color is fully transparent.
        if (Color.alpha(strokeColor) != 0) canvas.drawRoundRect(rect, radius, radius, stroke)
    }

    override fun setAlpha(alpha: Int) {
        // Replaces the alpha of each paint's color, including any alpha set in fillColor or
        // strokeColor.
        fill.alpha = alpha
        stroke.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        stroke.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
