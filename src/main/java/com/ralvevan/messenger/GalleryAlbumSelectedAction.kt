/*
 * Handles a pick from the album menu. It shows the album name, loads that album's photos off the
 * UI thread, then swaps in a new gallery adapter on the UI thread, closing the old one first. The
 * shared selection set, selection reference and footer views are passed on to
 * ChatActivity.bindGalleryAdapter.
 */
package com.ralvevan.messenger

import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.LinkedHashSet

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

internal class GalleryAlbumSelectedAction(
    private val activity: ChatActivity,
    private val albumTitle: TextView,
    private val gallery: RecyclerView,
    private val galleryAdapter: Ref.ObjectRef<GalleryAdapter>,
    private val selected: Ref.ObjectRef<List<Uri>>,
    private val selectedSet: LinkedHashSet<Uri>,
    private val dialog: BottomSheetDialog,
    private val footer: FrameLayout,
    private val choices: LinearLayout,
    private val captionRow: LinearLayout,
    private val caption: EditText
) : (ChatActivity.GalleryAlbum) -> Unit {
    override fun invoke(album: ChatActivity.GalleryAlbum) {
            albumTitle.text = "${album.name}  ▾"
            // The title keeps the album chosen last, so a query that finishes after a later
            // choice does not rebind the gallery.
            albumTitle.tag = album
            thread {
                // The photo query runs on this worker thread so the UI thread is not blocked;
                // views are touched only inside runOnUiThread.
                val items = activity.queryPhotos(album.id)
                activity.runOnUiThread {
                    if (albumTitle.tag != album) return@runOnUiThread
                    (galleryAdapter.element
                        ?: throw UninitializedPropertyAccessException("lateinit property galleryAdapter has not been initialized"))
                        .close()
                    // The old adapter has been closed by now, and an unset one raises
                    // UninitializedPropertyAccessException. bindGalleryAdapter receives the new
                    // items with the same selectedSet and selected reference this action holds.
                    ChatActivity.bindGalleryAdapter(
                        galleryAdapter,
                        activity,
                        selectedSet,
                        gallery,
                        selected,
                        footer,
                        captionRow,
                        choices,
                        caption,
                        dialog,
                        items
                    )
                }
            }
    }
}
