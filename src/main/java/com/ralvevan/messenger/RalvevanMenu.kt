/*
 * Builds a bottom-sheet action menu in code: a drag handle, an optional title and one tappable row
 * per Item, each with a tinted icon and a label. Tapping a row dismisses the sheet before running
 * that item's onClick. After the dialog is shown, the content fades, slides and scales into place.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.google.android.material.bottomsheet.BottomSheetDialog

object RalvevanMenu {
    /**
     * destructive swaps the palette text color for one fixed color, applied to both the icon tint
     * and the label.
     */
    data class Item(
        @DrawableRes val icon: Int,
        val label: String,
        val destructive: Boolean = false,
        val onClick: () -> Unit
    )

    fun show(context: Context, title: String? = null, items: List<Item>) {
        val dialog = BottomSheetDialog(context)
        val root = vertical(context).apply {
            setPadding(context.dp(8), context.dp(7), context.dp(8), context.dp(13) + context.bottomSystemInset())
            background = rounded(Palette.panel(context), context.dp(25).toFloat())
        }
        root.addView(View(context).apply {
            background = rounded(Palette.secondary(context), 999f)
        }, LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = context.dp(9)
        })
        /**
         * A null or blank title adds no title view, so the rows follow the handle directly.
         */
        if (!title.isNullOrBlank()) root.addView(TextView(context).apply {
            text = title; textSize = 17f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.text(context)); setPadding(context.dp(15), context.dp(5), context.dp(15), context.dp(9))
        })
        items.forEach { item ->
            val color = if (item.destructive) 0xFFEF6262.toInt() else Palette.text(context)
            root.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(12), 0, context.dp(12), 0)
                // The row background picks one of two fixed colors from isDark rather than from
                // Palette.
                background = rounded(if (context.isDark) 0x3D526675 else 0x88F0F4F7.toInt(), context.dp(15).toFloat())
                // Dismissal is requested before onClick runs, so the callback never runs with this
                // sheet left open by the row itself.
                setOnClickListener { dialog.dismiss(); item.onClick() }
                addView(ImageView(context).apply {
                    setImageResource(item.icon)
                    imageTintList = ColorStateList.valueOf(color)
                    setPadding(context.dp(9), context.dp(9), context.dp(9), context.dp(9))
                }, LinearLayout.LayoutParams(context.dp(44), context.dp(44)).apply { marginEnd = context.dp(8) })
                // The label takes the remaining width through weight 1 at a height of 52, centred
                // beside the 44-by-44 icon.
                addView(TextView(context).apply { text = item.label; textSize = 16f; setTextColor(color); gravity = Gravity.CENTER_VERTICAL },
                    LinearLayout.LayoutParams(0, context.dp(52), 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(54)).apply {
                setMargins(context.dp(3), context.dp(2), context.dp(3), context.dp(2))
            })
        }
        dialog.setContentView(root)
        dialog.show()
        /**
         * The start state is set after show(). animate then returns alpha, offset and scale to
         * rest over 190 ms with deceleration.
         */
        root.alpha = 0f
        root.translationY = context.dp(36).toFloat()
        root.scaleX = 0.97f
        root.scaleY = 0.97f
        root.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(190L)
            .setInterpolator(DecelerateInterpolator()).start()
    }
}
