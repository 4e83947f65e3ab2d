/*
 * Backs a grid of photo thumbnails with an ordered selection of at most ten photos. Each bind
 * clears the cell and tags its ImageView with the URI. It then draws the selection badge and
 * decodes a thumbnail on a three-thread pool, applying the bitmap only if the tag still matches.
 * Badge taps toggle the URI in the shared LinkedHashSet, whose insertion order supplies the badge
 * numbers, and pass a copy of the selection to onSelectionChanged. Cell taps report the position
 * to onPreview. close() stops the pool threads.
 */
package com.ralvevan.messenger

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GalleryAdapter(
    private val context: Context,
    private val photos: List<Uri>,
    private val selected: LinkedHashSet<Uri> = linkedSetOf(),
    private val onPreview: (Int) -> Unit,
    private val onSelectionChanged: (List<Uri>) -> Unit,
) : RecyclerView.Adapter<GalleryAdapter.Holder>() {
    /**
     * Three threads cap how many thumbnails decode at once. Pending loads are abandoned when
     * close() runs.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)

    class Holder(
        val root: FrameLayout,
        val image: ImageView,
        val badge: TextView,
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val root = FrameLayout(context).apply {
            background = rounded(if (context.isDark()) 0xFF243746.toInt() else 0xFFE6EBEF.toInt(), context.dp(4).toFloat())
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, context.dp(126)).apply { setMargins(context.dp(1), context.dp(1), context.dp(1), context.dp(1)) }
        }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val badge = TextView(context).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            elevation = context.dp(4).toFloat()
            isClickable = true
        }
        root.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(badge, FrameLayout.LayoutParams(context.dp(27), context.dp(27), Gravity.TOP or Gravity.END).apply { setMargins(0, context.dp(7), context.dp(7), 0) })
        return Holder(root, image, badge)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val uri = photos[position]
        // The tag records which photo this holder currently shows, and the async load checks it
        // before setting the bitmap.
        holder.image.tag = uri
        holder.image.setImageDrawable(null)
        bindSelection(holder, uri)
        holder.root.setOnClickListener { onPreview(position) }
        holder.badge.setOnClickListener {
            // Removing a photo frees a slot, while an eleventh addition is refused with a toast.
            if (selected.contains(uri)) selected.remove(uri)
            else if (selected.size < 10) selected.add(uri)
            else Toast.makeText(context, "В одном альбоме максимум 10 фото", Toast.LENGTH_SHORT).show()
            notifyItemChanged(position)
            // toList hands out a snapshot, so the receiver can't change the adapter's set.
            onSelectionChanged(selected.toList())
        }
        pool.execute {
            val bitmap = runCatching { thumbnail(uri) }.getOrNull()
            // The holder may have been rebound to another photo while loading
            holder.image.post { if (holder.image.tag == uri && bitmap != null) holder.image.setImageBitmap(bitmap) }
        }
    }

    private fun bindSelection(holder: Holder, uri: Uri) {
        // indexOf walks the set in insertion order, so the third photo picked gets index 2 and
        // shows "3". An unselected photo gets -1 and an empty badge.
        val index = selected.indexOf(uri)
        holder.badge.visibility = View.VISIBLE
        holder.badge.text = if (index >= 0) (index + 1).toString() else ""
        holder.badge.background = rounded(
            if (index >= 0) Palette.BLUE else 0x55000000,
            999f,
            Color.WHITE,
            context.dp(2),
        )
        // Selected cells are dimmed slightly.
        holder.root.alpha = if (index >= 0) 0.88f else 1f
        // The badge pops from 78% to full size on every bind, including the full rebind done by
        // refreshSelection.
        holder.badge.scaleX = 0.78f
        holder.badge.scaleY = 0.78f
        holder.badge.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
    }

    /**
     * On API 29 and later, the content resolver scales to about 360×360. Older versions need a
     * numeric media id at the end of the URI, and if that parse throws, runCatching in the caller
     * leaves the cell blank.
     */
    private fun thumbnail(uri: Uri): Bitmap =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.loadThumbnail(uri, Size(360, 360), null)
        else @Suppress("DEPRECATION") MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, ContentUris.parseId(uri), MediaStore.Images.Thumbnails.MINI_KIND, null)

    /**
     * Clearing the tag stops a load still in flight for the old URI from drawing into the reused
     * view.
     */
    override fun onViewRecycled(holder: Holder) { holder.image.tag = null; holder.image.setImageDrawable(null); super.onViewRecycled(holder) }
    override fun getItemCount() = photos.size
    /**
     * Rebinds every cell so that all badge numbers are recomputed after a removal.
     */
    fun refreshSelection() = notifyDataSetChanged()
    fun close() = pool.shutdownNow()
}
