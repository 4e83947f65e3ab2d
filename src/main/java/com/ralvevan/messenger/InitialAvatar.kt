/*
 * Draws a filled circle in color with up to two uppercase initials from label centred inside it.
 * The properties have plain setters that don't invalidate, so a redraw must be requested after
 * changing them.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

class InitialAvatar(context: Context) : View(context) {
    var label: String = "?"
    var color: Int = Palette.BLUE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        paint.color = color
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = radius * 0.78f
        // Takes the first letter of the first two words, so "anna maria lee" gives "AM"; a blank
        // label shows "?".
        val text = label.trim().split(Regex("\\s+")).take(2).mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("").ifBlank { "?" }
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // the circle's centre.
        canvas.drawText(text, width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint)
    }
}
