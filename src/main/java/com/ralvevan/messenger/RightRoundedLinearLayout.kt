package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout

/**
 * A LinearLayout drawn, children included, inside a rectangle whose top-right and bottom-right
 * corners are rounded by radiusPx. The outline has the same shape, so the elevation shadow follows it.
 */
class RightRoundedLinearLayout(context: Context, private val radiusPx: Int) : LinearLayout(context) {
    private val clip = Path()

    init {
        outlineProvider = object : ViewOutlineProvider() {
            // The rectangle reaches one radius past the left edge, so only the right corners show rounded.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(-radiusPx, 0, view.width, view.height, radiusPx.toFloat())
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val r = radiusPx.toFloat()
        clip.reset()
        // Radii come in pairs: top-left, top-right, bottom-right, bottom-left.
        clip.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f), Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(clip)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
