/*
 * Fills the view with a faint background image that is decoded once from resources and
 * center-cropped to the view's aspect ratio. The alpha is 58 when isDark(context) is true and 44
 * otherwise.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

class ChatListBackdrop(context: Context) : View(context) {
    private val artwork = BitmapFactory.decodeResource(resources, R.drawable.chat_list_brand_background_v2)
    private val artworkPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        alpha = if (isDark(context)) 58 else 44
    }

    override fun onDraw(canvas: Canvas) {
        // Empty sizes are skipped, which also avoids dividing by zero in the ratios below.
        if (width <= 0 || height <= 0 || artwork.width <= 0 || artwork.height <= 0) return
        val targetRatio = width.toFloat() / height.toFloat()
        val sourceRatio = artwork.width.toFloat() / artwork.height.toFloat()
        // Center-crop the artwork to the view's aspect ratio
        val source = if (sourceRatio > targetRatio) {
            val sourceWidth = (artwork.height * targetRatio).toInt()
            val left = (artwork.width - sourceWidth) / 2
            Rect(left, 0, left + sourceWidth, artwork.height)
        } else {
            val sourceHeight = (artwork.width / targetRatio).toInt()
            val top = (artwork.height - sourceHeight) / 2
            Rect(0, top, artwork.width, top + sourceHeight)
        }
        // The cropped region has the view's ratio, so stretching it to the full view does not
        // distort it.
        canvas.drawBitmap(artwork, source, RectF(0f, 0f, width.toFloat(), height.toFloat()), artworkPaint)
    }
}
