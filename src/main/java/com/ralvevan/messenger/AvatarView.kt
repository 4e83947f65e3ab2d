/*
 * Shows a circular avatar: initials underneath and, when a photo URL is bound, an image from
 * AvatarCache on top. bind remembers the last label and normalized URL, so repeated calls with the
 * same values do nothing. A background load applies its bitmap only if that URL is still bound
 * when it finishes, so a reused view never shows a stale photo. dispatchDraw clips all children to
 * a circle.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

import kotlin.concurrent.thread

class AvatarView(context: Context) : FrameLayout(context) {
    private val initials = InitialAvatar(context)
    private val photo = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = GONE
        background = rounded(Color.TRANSPARENT, 999f)
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }
    /**
     * One Path is reused and rebuilt on each draw, so size changes are picked up without a new
     * allocation.
     */
    private val circleClip = Path()
    private var boundLabel: String? = null
    private var boundUrl: String? = null

    init {
        addView(initials, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(photo, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        circleClip.reset()
        // The radius uses the shorter side, so a non-square view draws a centred circle.
        circleClip.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.clipPath(circleClip)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    fun bind(label: String, url: String?, color: Int = avatarColor(label)) {
        // Blank strings and the literal text "null" count as no URL, which hides the photo and
        // leaves the initials.
        val normalizedUrl = url?.takeIf { it.isNotBlank() && it != "null" }
        // Initials, including the color, are updated only when the label changes; a new color with
        // the same label is not applied.
        if (boundLabel != label) {
            boundLabel = label
            initials.label = label
            initials.color = color
            initials.invalidate()
        }
        if (boundUrl == normalizedUrl) return
        boundUrl = normalizedUrl
        // The view's tag mirrors the bound URL, or null when there is none.
        tag = normalizedUrl
        if (normalizedUrl == null) {
            photo.setImageDrawable(null)
            photo.visibility = GONE
            return
        }
        AvatarCache.cached(context, normalizedUrl)?.let {
            photo.setImageBitmap(it)
            photo.visibility = VISIBLE
            return
        }
        // The previous photo is hidden until this one loads, so it never shows under this label.
        photo.setImageDrawable(null)
        photo.visibility = GONE
        thread {
            val loaded = AvatarCache.bitmap(context, normalizedUrl) ?: return@thread
            post {
                // A result is dropped if bind switched to another URL, or to none, while it was
                // loading.
                if (boundUrl == normalizedUrl) {
                    photo.setImageBitmap(loaded)
                    photo.visibility = VISIBLE
                }
            }
        }
    }
}
