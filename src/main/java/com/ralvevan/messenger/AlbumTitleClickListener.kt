package com.ralvevan.messenger

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

/**
 * Holds every view and state object the click handler needs; showAlbumMenu receives them in
 * exactly this constructor order, followed by the clicked view.
 */
class AlbumTitleClickListener(val activity: ChatActivity, val albumTitle: TextView, val albums: List<ChatActivity.GalleryAlbum>, val galleryAdapter: Ref.ObjectRef<GalleryAdapter>, val selectedSet: LinkedHashSet<Uri>, val gallery: RecyclerView, val selected: Ref.ObjectRef<List<Uri>>, val footer: FrameLayout, val choices: LinearLayout, val captionRow: LinearLayout, val caption: EditText, val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        ChatActivity.showAlbumMenu(activity, albumTitle, albums, galleryAdapter, selectedSet, gallery, selected, footer, choices, captionRow, caption, dialog, view)
    }
}
