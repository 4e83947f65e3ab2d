/*
 * Lists users from JSON rows, each with an avatar, a name, an @username and a check glyph, and
 * toggles the row's id in the shared selected set on tap before calling onToggle. The rows list
 * and the selected set are the caller's own objects and are changed in place, so the caller reads
 * the selection directly.
 */
package com.ralvevan.messenger

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class SelectableUserAdapter(
    private val rows: MutableList<JSONObject>,
    private val selected: MutableSet<String>,
    private val onToggle: () -> Unit
) : RecyclerView.Adapter<SelectableUserAdapter.Holder>() {
    class Holder(
        val root: LinearLayout,
        val avatar: AvatarView,
        val primary: TextView,
        val secondary: TextView,
        val check: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val c = parent.context
        val row = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(c.dp(12), c.dp(8), c.dp(14), c.dp(8)); minimumHeight = c.dp(66); isClickable = true
            // Theme ripple for tap feedback; the TypedArray is recycled once the drawable is read.
            background = c.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).run { getDrawable(0).also { recycle() } }
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val avatar = AvatarView(c)
        row.addView(avatar, LinearLayout.LayoutParams(c.dp(48), c.dp(48)).apply { marginEnd = c.dp(12) })
        val text = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        val name = TextView(c).apply { textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(c)); maxLines = 1 }
        val username = TextView(c).apply { textSize = 14f; setTextColor(Palette.secondary(c)); maxLines = 1 }
        text.addView(name); text.addView(username)
        /**
         * Zero width with weight 1 gives the text column all the space the avatar and the check
         * leave.
         */
        row.addView(text, LinearLayout.LayoutParams(0, c.dp(52), 1f))
        val check = TextView(c).apply { textSize = 22f; gravity = Gravity.CENTER }
        row.addView(check, LinearLayout.LayoutParams(c.dp(36), c.dp(48)))
        return Holder(row, avatar, name, username, check)
    }
    /**
     * A JSON null avatar_url comes back from optString as the text "null", so it is mapped to no
     * avatar. The click reads bindingAdapterPosition at tap time instead of the bound position; it
     * is NO_POSITION while the item is removed or a data set change is pending, and such taps are
     * ignored.
     */
    override fun onBindViewHolder(h: Holder, position: Int) { val user = rows[position]; val id = user.optString("id"); val display = user.optString("display_name"); h.primary.text = display; h.secondary.text = "@${user.optString("username")}"; h.avatar.bind(display, user.optString("avatar_url").takeIf { it != "null" }); val on = selected.contains(id); h.check.text = if (on) "☑" else "☐"; h.check.setTextColor(if (on) Palette.BLUE else Palette.secondary(h.root.context)); h.root.setOnClickListener { val pos = h.bindingAdapterPosition; if (pos == RecyclerView.NO_POSITION) return@setOnClickListener; if (selected.contains(id)) selected.remove(id) else selected.add(id); notifyItemChanged(pos); onToggle() } }
    override fun getItemCount(): Int = rows.size
    /**
     * Swaps the rows in place and redraws every row; selected is left untouched, so ids from an
     * earlier list stay selected.
     */
    fun replace(values: List<JSONObject>) { rows.clear(); rows.addAll(values); notifyDataSetChanged() }
}
