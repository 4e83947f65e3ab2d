/*
 * Shows media items, passed as a JSON array string in the "media" extra, in a horizontal pager
 * with a top bar and a thumbnail strip laid over it. The pager, the strip and the actions all read
 * the same parsed JSONArray, whose items carry "id", "kind" and optionally "message_id". Turning a
 * page updates the counter, the strip's highlight and its scroll position, and tapping a thumbnail
 * moves the pager. Pages and thumbnails fetch their files through MediaCache.fetch on background
 * threads and post results back to the UI thread, after checking the holder still shows the same
 * item.
 */
package com.ralvevan.messenger

import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray

/** Fullscreen photo/video-note viewer with forward and save-to-gallery actions. */
class MediaViewerActivity : AppCompatActivity() {
    /**
     * Parsed once in onCreate; a missing extra gives an empty array, so every count below can be
     * zero.
     */
    private lateinit var media: JSONArray
    private lateinit var pager: ViewPager2
    /**
     * Its selected index is written by the page callback and only drawn after a rebind.
     */
    private lateinit var thumbs: MediaThumbAdapter
    private lateinit var counter: TextView
    /**
     * Holds the top bar and the strip; toggleChrome switches it between VISIBLE and INVISIBLE, so
     * the layout keeps its space when hidden.
     */
    private lateinit var chrome: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // Content draws behind the system bars, which is why the top bar and strip add
        // topSystemInset() and bottomSystemInset() to their padding and height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).also { controller ->
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // Hidden status bars come back only for a moment on a swipe.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        media = JSONArray(intent.getStringExtra("media") ?: "[]")
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // MediaAdapter receives the same array instance as the thumbnail strip, so page and
        // thumbnail positions match one to one.
        pager = ViewPager2(this).apply { adapter = MediaAdapter(media) }
        root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        chrome = FrameLayout(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), topSystemInset(), dp(6), 0)
            setBackgroundColor(0x9A000000.toInt())
        }
        top.addView(TextView(this).apply {
            text = "‹"
            textSize = 38f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(58), dp(64)))
        top.addView(vertical(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = "Фото"; textSize = 18f; setTextColor(Color.WHITE) })
            // Kept in a field so the page callback can rewrite it.
            counter = TextView(context).apply { textSize = 14f; setTextColor(0xFFC7CDD2.toInt()) }
            addView(counter)
        }, LinearLayout.LayoutParams(0, dp(64), 1f))
        top.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_forward)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(17), dp(17), dp(17), dp(17))
            isClickable = true
            contentDescription = "Переслать"
            setOnClickListener { forwardCurrent() }
        }, LinearLayout.LayoutParams(dp(58), dp(64)))
        val more = TextView(this).apply {
            text = "⋮"
            textSize = 30f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener { showMenu(this) }
        }
        top.addView(more, LinearLayout.LayoutParams(dp(58), dp(64)))
        chrome.addView(top, FrameLayout.LayoutParams(MATCH_PARENT, dp(64) + topSystemInset(), Gravity.TOP))

        val strip = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            setBackgroundColor(0x8A000000.toInt())
            setPadding(dp(8), dp(7), dp(8), dp(7))
            // Lets thumbnails scroll into the padding instead of being cut at its edge.
            clipToPadding = false
        }
        // The thumbnail click passes its adapter position and the pager animates to that page.
        thumbs = MediaThumbAdapter(media) { pager.setCurrentItem(it, true) }
        strip.adapter = thumbs
        chrome.addView(strip, FrameLayout.LayoutParams(MATCH_PARENT, dp(82) + bottomSystemInset(), Gravity.BOTTOM))
        root.addView(chrome, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        // notifyDataSetChanged rebinds every thumbnail, which clears the old highlight and draws
        // the new one, but also restarts each visible thumbnail's decode thread.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // For example, position 0 of five items shows "1 из 5".
                counter.text = "${position + 1} из ${media.length()}"
                thumbs.selected = position; thumbs.notifyDataSetChanged()
                strip.smoothScrollToPosition(position)
            }
        })
        // The requested index is clamped: with five items an index of 9 becomes 4; with none, the
        // range is 0..0, so it becomes 0.
        pager.setCurrentItem(intent.getIntExtra("index", 0).coerceIn(0, (media.length() - 1).coerceAtLeast(0)), false)
    }

    private fun toggleChrome() {
        chrome.visibility = if (chrome.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    private fun forwardCurrent() {
        // optJSONObject returns null for an index outside the array, such as on an empty list, and
        // then nothing happens.
        val item = media.optJSONObject(pager.currentItem) ?: return
        val sourceMessageId = item.optString("message_id")
        // Items opened without a source message cannot be forwarded, so the user gets a toast
        // instead.
        if (sourceMessageId.isBlank()) {
            Toast.makeText(this, "Откройте фото из диалога, чтобы переслать", Toast.LENGTH_SHORT).show(); return
        }
        // Only the current attachment is forwarded, as a one-element JSON array of its id.
        startActivity(Intent(this, ForwardActivity::class.java)
            .putExtra("message_id", sourceMessageId)
            .putExtra("attachment_ids", JSONArray().put(item.optString("id")).toString()))
    }

    /**
     * A new popup is built on each tap and anchored under the menu button.
     */
    private fun showMenu(anchor: View) {
        val rows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(7), dp(7), dp(7), dp(7))
            background = rounded(0xEE24323E.toInt(), dp(18).toFloat()); elevation = dp(10).toFloat()
        }
        // Declared before creation so the row click lambdas can dismiss the popup built after
        // them.
        lateinit var popup: PopupWindow
        rows.addView(menuRow(R.drawable.ic_forward, "Отправить в диалог") { popup.dismiss(); forwardCurrent() }, LinearLayout.LayoutParams(dp(245), dp(54)))
        rows.addView(menuRow(R.drawable.ic_download, "Сохранить в галерею") { popup.dismiss(); saveCurrent() }, LinearLayout.LayoutParams(dp(245), dp(54)))
        // 259dp wide is the 245dp rows plus 7dp padding on each side, and 122dp tall is two 54dp
        // rows plus 14dp of padding; the focusable flag makes a back press or outside touch close
        // it.
        popup = PopupWindow(rows, dp(259), dp(122), true).apply {
            isOutsideTouchable = true; elevation = dp(12).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // The x offset of 58dp minus 259dp shifts the popup left so its right edge lines up with
        // the right edge of the 58dp anchor.
        popup.showAsDropDown(anchor, dp(58) - dp(259), -dp(4))
    }

    private fun menuRow(icon: Int, label: String, click: () -> Unit): LinearLayout = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), 0, dp(12), 0)
        background = rounded(0x334F6778, dp(13).toFloat())
        addView(ImageView(context).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(9) })
        addView(TextView(context).apply {
            text = label; textSize = 16f; setTextColor(Color.WHITE); gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        setOnClickListener { click() }
    }

    /**
     * Runs on a new thread because fetching and writing can block; all user feedback goes through
     * runOnUiThread.
     */
    private fun saveCurrent() = thread {
        runCatching {
            // getJSONObject throws on an empty list, and the outer runCatching turns that into an
            // error toast.
            val item = media.getJSONObject(pager.currentItem)
            val file = MediaCache.fetch(this, item.getString("id"))
            val isVideo = item.optString("kind") == "video_note"
            // The name is made unique by the current time in milliseconds, and its extension
            // follows the kind.
            val name = "Ralvevan-${System.currentTimeMillis()}.${if (isVideo) "mp4" else "jpg"}"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
                // RELATIVE_PATH is only written from Android Q; below that the collection's
                // default location applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Ralvevan Messenger"
                )
            }
            val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // A null insert becomes an exception whose message is shown in the failure toast.
            val uri = contentResolver.insert(collection, values) ?: error("Не удалось создать файл")
            // A failed write removes the entry, so no empty file is left in the gallery.
            runCatching {
                // Video bytes are copied unchanged; photos are decoded and re-encoded as JPEG at
                // quality 95, so a saved photo is always JPEG whatever the cached format.
                contentResolver.openOutputStream(uri)!!.use { out ->
                    if (isVideo) file.inputStream().use { input -> input.copyTo(out) }
                    else BitmapFactory.decodeFile(file.absolutePath)?.compress(Bitmap.CompressFormat.JPEG, 95, out)
                        ?: error("Не удалось прочитать фото")
                }
            }.onFailure { contentResolver.delete(uri, null, null) }.getOrThrow()
        }.onSuccess {
            runOnUiThread { Toast.makeText(this, "Сохранено в галерею", Toast.LENGTH_SHORT).show() }
        }.onFailure { error -> runOnUiThread { Toast.makeText(this, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show() } }
    }

    /**
     * Each page is a black FrameLayout that shows a spinner until its file is fetched on a
     * background thread.
     */
    inner class MediaAdapter(private val rows: JSONArray) : RecyclerView.Adapter<MediaAdapter.Holder>() {
        inner class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(FrameLayout(this@MediaViewerActivity).apply {
            setBackgroundColor(Color.BLACK); layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })
        override fun getItemCount() = rows.length()
        override fun onBindViewHolder(h: Holder, pos: Int) {
            h.frame.removeAllViews()
            // The id stored in the tag marks which item this holder currently shows, and the
            // callbacks below compare against it.
            val item = rows.getJSONObject(pos); val id = item.getString("id"); h.frame.tag = id
            h.frame.addView(ProgressBar(this@MediaViewerActivity), FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
            thread {
                runCatching { MediaCache.fetch(this@MediaViewerActivity, id) }.onSuccess { file ->
                    val bitmap = if (item.optString("kind") == "video_note") null
                    else decodeViewer(file)
                    runOnUiThread {
                        // The holder may have been rebound to another item meanwhile.
                        if (h.frame.tag != id) return@runOnUiThread; h.frame.removeAllViews()
                        if (item.optString("kind") == "video_note") {
                            val circle = FrameLayout(this@MediaViewerActivity).apply {
                                // A radius of 999 on a 340dp square, clipped to its outline, makes
                                // the video note round.
                                background = rounded(Color.BLACK, 999f)
                                clipToOutline = true
                                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                                setOnClickListener { toggleChrome() }
                            }
                            circle.addView(LoopingVideoView(this@MediaViewerActivity).apply { bind(file, false) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
                            h.frame.addView(circle, FrameLayout.LayoutParams(dp(340), dp(340), Gravity.CENTER))
                        } else h.frame.addView(ZoomImageView(this@MediaViewerActivity).apply {
                            setImageBitmap(bitmap)
                            onSingleTap = { toggleChrome() }
                        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                }.onFailure { error ->
                    // The spinner is removed and the reason shown, as saving does.
                    runOnUiThread {
                        if (h.frame.tag != id) return@runOnUiThread; h.frame.removeAllViews()
                        Toast.makeText(this@MediaViewerActivity, error.message ?: "Не удалось загрузить медиа", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Draws one tile per media item; the selected tile gets a blue frame and a tap selects its
     * page through the select callback.
     */
    inner class MediaThumbAdapter(
        private val rows: JSONArray, private val select: (Int) -> Unit
    ) : RecyclerView.Adapter<MediaThumbAdapter.Holder>() {
        var selected = 0
        inner class Holder(val root: FrameLayout, val image: ImageView) : RecyclerView.ViewHolder(root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val root = FrameLayout(this@MediaViewerActivity).apply {
                layoutParams = RecyclerView.LayoutParams(dp(62), dp(68)).apply {
                    setMargins(dp(3), 0, dp(3), 0)
                }
            }
            val image = ImageView(this@MediaViewerActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
            }
            /**
             * The 2dp margins leave a frame of the root's background around the image, which shows
             * as the blue selection border.
             */
            root.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) })
            return Holder(root, image)
        }
        override fun getItemCount() = rows.length()
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = rows.getJSONObject(pos)
            // Selection is decided at bind time, so a change of selected only shows after
            // notifyDataSetChanged.
            h.root.background = rounded(if (pos == selected) Palette.BLUE else Color.TRANSPARENT, dp(7).toFloat())
            h.image.background = rounded(0xFF263744.toInt(), dp(6).toFloat())
            h.image.outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            // The old image is cleared so a recycled holder does not show the previous item's
            // picture while loading.
            h.image.setImageDrawable(null); h.root.setOnClickListener { select(pos) }
            // Video notes get a fixed icon and no decode.
            if (item.optString("kind") == "video_note") h.image.setImageResource(R.drawable.ic_video_note)
            else thread {
                // A failed fetch or decode leaves the tile blank; a bitmap is only set if the
                // holder still sits at the same position.
                runCatching { decodeThumbnail(MediaCache.fetch(this@MediaViewerActivity, item.getString("id"))) }
                    .getOrNull()?.let { bitmap ->
                        h.image.post { if (h.bindingAdapterPosition == pos) h.image.setImageBitmap(bitmap) }
                    }
            }
        }
    }

    /**
     * Reads the image size first, then halves the sample size until both sides fit 240px. For
     * 4000x3000, scale climbs to 32, since at 16 the width is still 250, giving about 125x93.
     */
    private fun decodeThumbnail(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var scale = 1
        // If the size read fails, outWidth is -1, the loop does not run, and the second decode
        // returns null.
        while (bounds.outWidth / scale > 240 || bounds.outHeight / scale > 240) scale *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            // RGB_565 uses half the memory of ARGB_8888, at the cost of alpha and color depth.
            inSampleSize = scale; inPreferredConfig = Bitmap.Config.RGB_565
        })
    }

    /**
     * Works like decodeThumbnail but caps both sides at 3072px in full color. For 4000x3000, scale
     * 2 already gives 2000x1500.
     */
    private fun decodeViewer(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var scale = 1
        while (bounds.outWidth / scale > 3072 || bounds.outHeight / scale > 3072) scale *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = scale; inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }
}
