/*
 * Lets the user drag its content child to the right to dismiss it. onInterceptTouchEvent takes
 * over a touch once it moves right past the touch slop, then onTouchEvent slides the content and
 * fades a black shade. Releasing far enough slides the content out and calls onSwipeBack, and
 * otherwise reset brings it back. Both touch methods share the down coordinates and the tracking
 * and dragging flags, which reset clears.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var onSwipeBack: (() -> Unit)? = null

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Added first in init, so children added later draw above it; 0.14 is the resting alpha that
     * reset restores.
     */
    private val shade = View(context).apply {
        setBackgroundColor(Color.BLACK)
        alpha = 0.14f
        isClickable = false
    }

    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var dragging = false

    init {
        setBackgroundColor(Color.TRANSPARENT)
        addView(shade, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * The first child other than the shade; when there is none, the touch handlers do nothing.
     */
    private fun content(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== shade }

    private fun isSwipeBackExcluded(rawX: Float, rawY: Float): Boolean {
        val root = content() ?: return false
        return containsTaggedView(rawX, rawY, root)
    }

    // True when a visible view tagged with swipe_back_exclusion lies under the given screen point.
    private fun containsTaggedView(rawX: Float, rawY: Float, view: View): Boolean {
        if (view.visibility != VISIBLE) return false
        // Only a tag equal to Boolean true counts, and the view's visible rectangle is compared
        // with the raw event point.
        if (view.getTag(R.id.swipe_back_exclusion) == true) {
            val bounds = Rect()
            if (view.getGlobalVisibleRect(bounds) && bounds.contains(rawX.toInt(), rawY.toInt())) {
                return true
            }
        }
        if (view is ViewGroup) {
            for (index in view.childCount - 1 downTo 0) {
                if (containsTaggedView(rawX, rawY, view.getChildAt(index))) return true
            }
        }
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // A down point over an excluded view disables interception for the whole gesture.
                tracking = !isSwipeBackExcluded(event.rawX, event.rawY)
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                val dx = event.x - downX
                val dy = event.y - downY
                // A rightward move past the slop that is more horizontal than vertical starts a
                // drag; returning true routes the rest of the gesture to onTouchEvent.
                if (dx > slop && abs(dx) > abs(dy)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // A vertical move past the slop abandons the swipe for this touch.
                if (abs(dy) > slop) tracking = false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> reset(false)
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!tracking && !dragging) return false
        val root = content() ?: return false

        return when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.x - downX).coerceIn(0f, width.toFloat())
                root.translationX = dx
                // At width 1000 and dx 500 the alpha is (1 - 0.5) * 0.14 = 0.07; coerceAtLeast(1)
                // keeps an unmeasured width from dividing by zero.
                shade.alpha = ((1f - dx / width.coerceAtLeast(1)) * 0.14f).coerceAtLeast(0f)
                true
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // With width 900, a translation over 297 px or a raw dx over 130 dp completes the
                // swipe.
                if (root.translationX > width * 0.33f || dx > dp(context, 130)) {
                    root.animate()
                        .translationX(width.toFloat())
                        .setDuration(150)
                        .withEndAction {
                            shade.alpha = 0f
                            onSwipeBack?.invoke()
                        }.start()
                } else {
                    reset(true)
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                reset(true)
                true
            }
            else -> true
        }
    }

    private fun reset(animated: Boolean) {
        val root = content()
        if (animated) root?.animate()?.translationX(0f)?.setDuration(180)?.start()
        else root?.translationX = 0f
        shade.animate().alpha(0.14f).setDuration(160).start()
        tracking = false
        dragging = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }
}
