/*
 * Draws a round-capped blue down arrow centred in a clickable, focusable frame, with a small red
 * badge in the top end corner showing an unread count. setUnreadCount hides the badge for zero or
 * less, caps its text at 99+, and widens it once the count has two digits.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class JumpToLatestView(context: Context) : FrameLayout(context) {
    private val arrow = DownArrowView(context)
    private val badge = TextView(context).apply {
        gravity = Gravity.CENTER
        includeFontPadding = false
        textSize = 10f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        background = rounded(0xFFEF4F61.toInt(), 999f)
        visibility = GONE
    }

    init {
        isClickable = true
        isFocusable = true
        addView(arrow, LayoutParams(context.dp(26), context.dp(26), Gravity.CENTER))
        addView(badge, LayoutParams(context.dp(20), context.dp(20), Gravity.TOP or Gravity.END).apply {
            topMargin = context.dp(1)
            rightMargin = context.dp(1)
        })
    }

    fun setUnreadCount(value: Int) {
        badge.visibility = if (value > 0) VISIBLE else GONE
        // The text is updated even while the badge is hidden, so it is already correct when it
        // next shows.
        badge.text = if (value > 99) "99+" else value.toString()
        // For example, 5 gives 20dp, 42 gives 24dp, and 150 shows "99+" at 24dp.
        val width = context.dp(if (value > 9) 24 else 20)
        // The cast holds because init added the badge with FrameLayout params, and setting them
        // back asks for a new layout.
        val params = badge.layoutParams as LayoutParams
        params.width = width
        badge.layoutParams = params
    }

    private class DownArrowView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Palette.BLUE
            style = Paint.Style.STROKE
            // Scaling by density keeps the stroke about 2.2dp thick on any screen.
            strokeWidth = context.resources.displayMetrics.density * 2.2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            // The shaft runs from 7dp above the centre to 6dp below it.
            canvas.drawLine(cx, cy - context.dp(7), cx, cy + context.dp(6), paint)
            // The one Path is reused on each draw, so it is cleared first.
            path.reset()
            // The two chevron strokes start 5dp to each side and meet at the bottom of the shaft.
            path.moveTo(cx - context.dp(5), cy + context.dp(1))
            path.lineTo(cx, cy + context.dp(6))
            path.lineTo(cx + context.dp(5), cy + context.dp(1))
            canvas.drawPath(path, paint)
        }
    }
}
