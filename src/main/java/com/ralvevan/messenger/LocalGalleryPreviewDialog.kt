/*
 * Builds a full-screen Dialog with a ViewPager2 of photo pages and lays a back button, the
 * selection mark and a caption bar over it. Page changes and mark taps both go through bindMark,
 * which reads selectedSet. A mark tap changes that set in place, since the caller shares it, and
 * then reports a copy through onSelectionChanged. Send dismisses the dialog before onSend runs.
 */
package com.ralvevan.messenger

import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Full-screen preview of the local gallery photos, opened at the tapped one. The numbered mark
 * toggles the current photo in the set shared with the attachment sheet (at most 10, as
 * GalleryAdapter); send hands over the selection, or the current photo when nothing is selected,
 * with this dialog's own caption.
 */
class LocalGalleryPreviewDialog(
    private val activity: ChatActivity,
    private val photos: List<Uri>,
    private val position: Int,
    private val selectedSet: LinkedHashSet<Uri>,
    private val onSelectionChanged: (List<Uri>) -> Unit,
    private val onSend: (List<Uri>, String) -> Unit,
) {
    fun show() {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        val pager = ViewPager2(activity)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Each page is a ZoomImageView that fills the pager, and onBindViewHolder casts
            // itemView back to ImageView, so the holder's view must stay an ImageView.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ZoomImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT); scaleType = ImageView.ScaleType.FIT_CENTER },
            ) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
                // A page is loaded again each time it is rebound, from the uri at the page's own
                // index.
                MediaThumbnailLoader.loadLocal(holder.itemView as ImageView, photos[index], 1600)
            }
            override fun getItemCount() = photos.size
        }
        root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val mark = TextView(activity).apply { textSize = 15f; gravity = Gravity.CENTER; setTextColor(Color.WHITE) }
        // The number is the photo's place in the insertion-ordered set. With [a, b, c] selected
        // and b on screen, index 1 shows "2" on blue; a photo not in the set shows no text on
        // translucent black. With no photos, getOrNull gives null and indexOf gives -1.
        fun bindMark() {
            val index = selectedSet.indexOf(photos.getOrNull(pager.currentItem))
            mark.text = if (index >= 0) (index + 1).toString() else ""
            mark.background = rounded(if (index >= 0) Palette.BLUE else 0x55000000, 999f, Color.WHITE, dp(activity, 2))
        }
        // Removing a photo renumbers the ones after it: dropping a from [a, b, c] makes b show
        // "1". At 10 the toast shows and the set stays as it was, but the mark is rebound and the
        // copy is still reported.
        mark.setOnClickListener {
            val uri = photos.getOrNull(pager.currentItem) ?: return@setOnClickListener
            if (selectedSet.contains(uri)) selectedSet.remove(uri)
            else if (selectedSet.size < 10) selectedSet.add(uri)
            else Toast.makeText(activity, "В одном альбоме максимум 10 фото", Toast.LENGTH_SHORT).show()
            bindMark()
            onSelectionChanged(selectedSet.toList())
        }
        root.addView(TextView(activity).apply {
            text = "‹"; textSize = 34f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setOnClickListener { dialog.dismiss() }
        }, FrameLayout.LayoutParams(dp(activity, 52), dp(activity, 52), Gravity.TOP or Gravity.START).apply { topMargin = dp(activity, 24) })
        root.addView(mark, FrameLayout.LayoutParams(dp(activity, 32), dp(activity, 32), Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(activity, 34), dp(activity, 16), 0)
        })
        val bottom = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x99000000.toInt())
            // The system inset is added to the bottom padding, so the caption bar sits above the
            // navigation bar.
            setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 6), dp(activity, 6) + bottomSystemInset(activity))
        }
        val caption = EditText(activity).apply { hint = "Подпись"; textSize = 16f; maxLines = 3; setTextColor(Color.WHITE); setHintTextColor(0xAAFFFFFF.toInt()) }
        bottom.addView(caption, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        bottom.addView(ImageView(activity).apply {
            setImageResource(R.drawable.ic_send)
            setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
            background = rounded(Palette.BLUE, 999f)
            setOnClickListener {
                // With nothing selected, the current photo is sent alone; with no photos at all,
                // onSend gets an empty list.
                val items = selectedSet.toList().ifEmpty { listOfNotNull(photos.getOrNull(pager.currentItem)) }
                dialog.dismiss()
                onSend(items, caption.text.toString().trim())
            }
        }, LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)))
        root.addView(bottom, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Each new page rebinds the mark, since its number belongs to the photo on screen.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(index: Int) = bindMark()
        })
        // The start index is clamped to the list: position 7 with 5 photos opens photo 4. An empty
        // list clamps to 0, because the -1 upper bound is raised to 0. Passing false jumps there
        // without scrolling.
        pager.setCurrentItem(position.coerceIn(0, (photos.size - 1).coerceAtLeast(0)), false)
        // Called directly so the mark is set for the first page even if no page-change callback
        // runs for it.
        bindMark()
        dialog.setContentView(root)
        dialog.show()
    }
}
