/*
 * Resizes a single-image album to a height picked from the loaded bitmap's shape, but only while
 * the holder still shows the same message.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

internal class AlbumImageReadyCallback(private val count: Int, private val holder: MessageAdapter.Holder, private val adapter: MessageAdapter, private val message: JSONObject, private val context: Context, private val card: FrameLayout) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        // Holders get recycled, so the resize applies only to a one-image album whose current
        // adapter row has the same "id" as the captured message. A late bitmap therefore cannot
        // resize another message's view.
        if (count == 1 && holder.bindingAdapterPosition != RecyclerView.NO_POSITION && adapter.rows.getOrNull(holder.bindingAdapterPosition)
                ?.optString("id") == message.optString("id")
        ) {
            val maxHeight = dp(context, 371)
            val minHeight = dp(context, 210)
            // A portrait bitmap such as 600x900 gets the 371dp height. A square or landscape one
            // such as 900x600 gets 210dp.
            val targetHeight = if (bitmap.height > bitmap.width) maxHeight else minHeight
            // If the height is already right, the method returns early and skips a needless layout
            // pass.
            if (holder.album.layoutParams.height == targetHeight) return
            holder.album.layoutParams = LinearLayout.LayoutParams(dp(context, 278), targetHeight)
            (card.layoutParams as? GridLayout.LayoutParams)?.apply {
                height = targetHeight
                card.layoutParams = this
            }
            holder.album.requestLayout()
        }
    }
}
