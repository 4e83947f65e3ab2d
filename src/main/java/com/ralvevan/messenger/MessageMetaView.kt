/*
 * Draws a message's time label followed by an optional delivery-state icon, stroked directly on
 * the canvas. bind stores the text, state and colours, sets padding and an optional background,
 * then asks for layout and redraw. requiredWidth gives the content width that onMeasure uses, and
 * onDraw places the icon right after the measured text using the same 2dp gap. Both methods read
 * textPaint, label, state and the padding that bind sets, so bind should run before the view is
 * measured.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.View
import kotlin.math.ceil

class MessageMetaView(context: Context) : View(context) {
    enum class State { NONE, PENDING, SENT, READ }

    private val density = resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // scaledDensity makes the label follow the user's font-size setting, while the icon
        // geometry scales with plain density.
        textSize = 10.5f * resources.displayMetrics.scaledDensity
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.15f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var label = ""
    private var state = State.NONE
    private var bubbleless = false

    fun bind(time: String, newState: State, onMedia: Boolean, textColor: Int, iconColor: Int) {
        label = time
        state = newState
        bubbleless = onMedia
        textPaint.color = textColor
        iconPaint.color = iconColor
        // On media the view gets its own filled, rounded background; otherwise the background is
        // cleared and the view draws over whatever lies behind it.
        background = if (onMedia) GradientDrawable().apply {
            setColor(-0x67000000)
            cornerRadius = 999f
        } else null
        val horizontal = ((if (onMedia) 7 else 4) * density).toInt()
        val vertical = (2 * density).toInt()
        // On media the padding is 7dp left and 6dp right; otherwise it is 4dp left and none on the
        // right, with 2dp top and bottom in both cases.
        setPadding(horizontal, vertical, if (onMedia) (6 * density).toInt() else 0, vertical)
        // Both calls are needed: the width depends on the label and state, and the drawing changes
        // even when the size does not.
        requestLayout()
        invalidate()
    }

    fun requiredWidth(): Int {
        // These widths must match what onDraw draws. For example, at density 2 a label 30.2px wide
        // in state SENT gives 30.2 + 4 + 20 = 54.2, which rounds up to 55, plus padding.
        val iconWidth = when (state) {
            State.NONE -> 0f
            State.PENDING -> 14f * density
            State.SENT -> 10f * density
            State.READ -> 13f * density
        }
        val gap = if (state == State.NONE) 0f else 2f * density
        val contentWidth = textPaint.measureText(label) + gap + iconWidth
        return ceil(contentWidth).toInt() + paddingLeft + paddingRight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(requiredWidth(), widthMeasureSpec)
        val height = resolveSize((15 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // ascent is negative, so this baseline centres the text's ascent-to-descent box between
        // the top and bottom padding.
        val baseline = (height - paddingBottom + paddingTop -
                textPaint.ascent() - textPaint.descent()) / 2f
        canvas.drawText(label, paddingLeft.toFloat(), baseline, textPaint)
        if (state == State.NONE) return
        val centerX = paddingLeft + textPaint.measureText(label) + 2f * density
        val centerY = height / 2f
        when (state) {
            State.PENDING -> {
                val radius = 5.2f * density
                // The circle is shifted right by its radius so that its left edge starts at
                // centerX; the two lines are clock hands drawn from its centre.
                canvas.drawCircle(centerX + radius, centerY, radius, iconPaint)
                canvas.drawLine(centerX + radius, centerY, centerX + radius, centerY - 2.9f * density, iconPaint)
                canvas.drawLine(centerX + radius, centerY, centerX + radius + 2.5f * density,
                    centerY + 1.5f * density, iconPaint)
            }
            State.SENT -> drawCheck(canvas, centerX, centerY)
            State.READ -> drawReadChecks(canvas, centerX, centerY)
            else -> Unit
        }
    }

    private fun drawCheck(canvas: Canvas, left: Float, centerY: Float) {
        val path = Path().apply {
            moveTo(left, centerY)
            lineTo(left + 2.4f * density, centerY + 2.25f * density)
            lineTo(left + 7.7f * density, centerY - 3.35f * density)
        }
        canvas.drawPath(path, iconPaint)
    }

    private fun drawReadChecks(canvas: Canvas, left: Float, centerY: Float) {
        val back = Path().apply {
            moveTo(left, centerY + 0.15f * density)
            lineTo(left + 2.25f * density, centerY + 2.25f * density)
            lineTo(left + 4.55f * density, centerY - 0.15f * density)
        }
        canvas.drawPath(back, iconPaint)
        // The second, full-size check sits 3.05dp right of the shorter back tick, so the two
        // overlap.
        drawCheck(canvas, left + 3.05f * density, centerY - 0.1f * density)
    }
}
