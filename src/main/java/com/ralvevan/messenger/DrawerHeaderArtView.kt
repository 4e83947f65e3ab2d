package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Decorative art over the drawer header's gradient: faint rings spreading from the top-right corner,
 * a paper-plane outline and a few small dots. It draws nothing else and takes no touches.
 */
class DrawerHeaderArtView(context: Context) : View(context) {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0x22FFFFFF }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        stroke.strokeWidth = context.dp(1).toFloat().coerceAtLeast(2f)
        // Rings are sized from the header height, so they keep their look at any drawer width.
        for (i in 1..4) canvas.drawCircle(w, 0f, h * .28f * i, stroke)
        // A paper plane near the top centre, drawn as an outline with its fold line.
        val plane = Path().apply {
            moveTo(w * .42f, h * .30f); lineTo(w * .62f, h * .18f); lineTo(w * .55f, h * .40f)
            lineTo(w * .50f, h * .32f); close()
            moveTo(w * .50f, h * .32f); lineTo(w * .62f, h * .18f)
        }
        canvas.drawPath(plane, stroke)
        val dot = context.dp(2).toFloat()
        canvas.drawCircle(w * .30f, h * .16f, dot, fill)
        canvas.drawCircle(w * .70f, h * .46f, dot * 1.5f, fill)
        canvas.drawCircle(w * .88f, h * .62f, dot, fill)
    }
}
