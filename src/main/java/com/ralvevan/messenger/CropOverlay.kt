package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

class CropOverlay(context: Context) : View(context) {
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE6FFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2).toFloat()
    }
    // Even-odd filling leaves the circle inside the rectangle unpainted; reset keeps the fill type.
    private val shade = Path().apply { fillType = Path.FillType.EVEN_ODD }

    /**
     * Dims everything outside the centred circle, the shape AvatarView clips an avatar to, and
     * strokes the circle just inside its edge.
     */
    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        shade.reset()
        shade.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        shade.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        canvas.drawPath(shade, dim)
        canvas.drawCircle(width / 2f, height / 2f, radius - ring.strokeWidth / 2f, ring)
    }

    // Touches pass through to the preview underneath, which pans and zooms the photo.
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
