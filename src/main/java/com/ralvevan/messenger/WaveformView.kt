/*
 * Draws a fixed pattern of blue bars across the view's width; each bar's height depends only on
 * its index, not on any audio input.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class WaveformView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.BLUE
        strokeWidth = context.dp(3).toFloat()
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        var x = 0f
        var index = 0
        while (x < width) {
            // Amplitude ranges from 0.18 to 1.0; index 1 gives 37 % 83 = 37, so 0.55, and index 3
            // gives 111 % 83 = 28, so 0.46.
            val amplitude = 0.18f + ((index * 37) % 83) / 100f
            // Bars are centred vertically, span at most 72% of the height and sit 6dp apart.
            val half = height * 0.72f * amplitude / 2f
            canvas.drawLine(x, middle - half, x, middle + half, paint)
            x += context.dp(6).toFloat()
            index++
        }
    }
}
