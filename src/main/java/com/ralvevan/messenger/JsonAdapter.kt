/*
 * Shows JSON objects in a RecyclerView, one row per object, each with an avatar beside a bold
 * title line and a smaller subtitle line. Callers pass functions that pull the title and subtitle
 * out of a row and handle taps, and the title also labels the avatar. The adapter keeps the
 * caller's mutable list and changes it in place, so replace empties and refills that same list.
 */
package com.ralvevan.messenger

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class JsonAdapter(
    private val rows: MutableList<JSONObject>,
    private val title: (JSONObject) -> String,
    private val subtitle: (JSONObject) -> String,
    private val onClick: (JSONObject) -> Unit
) : RecyclerView.Adapter<JsonAdapter.Holder>() {

    class Holder(
        val root: LinearLayout,
        val avatar: AvatarView,
        val primary: TextView,
        val secondary: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val root = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(12), context.dp(8), context.dp(16), context.dp(8))
            minimumHeight = context.dp(68)
            isClickable = true
            // Resolves the theme's selectable background for touch feedback, then recycles the
            // TypedArray once the drawable has been read.
            background = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).run { getDrawable(0).also { recycle() } }
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val avatar = AvatarView(context)
        root.addView(avatar, LinearLayout.LayoutParams(context.dp(50), context.dp(50)).apply {
            marginEnd = context.dp(12)
        })

        val text = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val title = TextView(context).apply {
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.text(context))
            maxLines = 1
        }
        val subtitle = TextView(context).apply {
            textSize = 14f
            setTextColor(Palette.secondary(context))
            maxLines = 1
        }
        text.addView(title)
        text.addView(subtitle)
        /**
         * Width 0 with weight 1 lets the text column take all the width the 50dp avatar and its
         * margin leave over.
         */
        root.addView(text, LinearLayout.LayoutParams(0, context.dp(54), 1f))
        return Holder(root, avatar, title, subtitle)
    }

    override fun onBindViewHolder(h: Holder, position: Int) {
        val row = rows[position]
        val name = title(row)
        h.primary.text = name
        h.secondary.text = subtitle(row)
        // optString gives a JSON null as the text "null", which becomes a Kotlin null here, while
        // a missing key still passes an empty string.
        h.avatar.bind(name, row.optString("avatar_url").takeIf { it != "null" })
        h.root.setOnClickListener { onClick(row) }
    }

    override fun getItemCount() = rows.size

    fun replace(values: List<JSONObject>) {
        rows.clear()
        rows.addAll(values)
        // Every row is rebound, because no per-item change is reported.
        notifyDataSetChanged()
    }
}
