/*
 * Shows a full-screen, swipeable gallery of avatars passed in the intent. They arrive either as a
 * JSON array under "avatars" or as a single "url" fallback. Each ViewPager2 page is an
 * AvatarHolder that loads its bitmap through AvatarCache on a background thread, and a counter
 * follows the selected page. When "own" is set, a menu button lets the user delete the current
 * avatar through Api. The items list is shared by the activity and the adapter, so a deletion
 * reaches both.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AvatarViewerActivity : AppCompatActivity() {
    /**
     * Avatar records in display order; the adapter reads this same list, and delete removes from
     * it only inside runOnUiThread.
     */
    private val items = mutableListOf<JSONObject>()
    /**
     * Taken from the "own" extra; only when true is the delete menu button added.
     */
    private var own = false
    private lateinit var pager: ViewPager2
    private lateinit var counter: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        own = intent.getBooleanExtra("own", false)
        // A blank or malformed "avatars" extra is ignored and leaves items empty, so the "url"
        // fallback below decides.
        intent.getStringExtra("avatars")?.takeIf { it.isNotBlank() }?.let { raw ->
            runCatching { JSONArray(raw) }.getOrNull()?.let { rows ->
                for (i in 0 until rows.length()) items += rows.getJSONObject(i)
            }
        }
        if (items.isEmpty()) {
            intent.getStringExtra("url")?.takeIf { it.isNotBlank() }?.let { items += JSONObject().put("url", it) }
        }
        // With nothing to show, the activity finishes before any view is built, so pager and
        // counter stay uninitialized.
        if (items.isEmpty()) return finish()

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        pager = ViewPager2(this).apply { adapter = AvatarPager(items) }
        root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val gap = dp(10)
        root.addView(TextView(this).apply {
            text = "‹"; textSize = 42f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(dp(60), dp(64), Gravity.START or Gravity.TOP).apply { topMargin = gap })

        counter = TextView(this).apply {
            textSize = 15f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        }
        root.addView(counter, FrameLayout.LayoutParams(dp(130), dp(64), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = gap })

        if (own) {
            root.addView(TextView(this).apply {
                text = "⋮"; textSize = 30f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
                setOnClickListener { confirmDelete() }
            }, FrameLayout.LayoutParams(dp(60), dp(64), Gravity.END or Gravity.TOP).apply { topMargin = gap })
        }

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateCounter(position)
        })
        setContentView(root)
        // Sets the first label; the callback above keeps it in sync with later swipes.
        updateCounter(0)
    }

    private fun updateCounter(position: Int) {
        // Positions are zero-based, so position 0 with three items reads as "1 из 3".
        counter.text = "${position + 1} из ${items.size}"
    }

    private fun confirmDelete() {
        val current = items.getOrNull(pager.currentItem) ?: return
        // Items whose id is missing, blank or the text "null" can't be deleted; a toast is shown
        // instead of the dialog.
        val id = current.optString("id").takeIf { it.isNotBlank() && it != "null" } ?: return Toast.makeText(this, "Старый аватар нельзя удалить из этой версии", Toast.LENGTH_SHORT).show()
        AlertDialog.Builder(this).setTitle("Удалить аватар?").setMessage("Он исчезнет из истории профиля.").setNegativeButton("Отмена", null).setPositiveButton("Удалить") { _, _ -> delete(id) }.show()
    }

    /**
     * The request runs on a worker thread; a successful response is parsed as the updated user and
     * passed to Api.updateUser before the UI changes.
     */
    private fun delete(id: String) = thread {
        runCatching { JSONObject(Api.request("/users/me/avatars/$id", "DELETE")) }.onSuccess { user ->
            Api.updateUser(user)
            runOnUiThread {
                // The deleted avatar is found by its id, as the user may have swiped to another
                // page while the request was in flight; that page stays shown.
                val index = items.indexOfFirst { it.optString("id") == id }
                // Keeps the same avatar visible: on page 3 with index 1 deleted, the page becomes
                // 2. If the shown avatar itself was deleted, its position now holds the following
                // one.
                val shown = pager.currentItem.let { if (it > index) it - 1 else it }
                items.removeAt(index)
                // Tells the caller that the avatar history changed; set before a finish() below, which sends it.
                setResult(Activity.RESULT_OK)
                if (items.isEmpty()) {
                    finish()
                } else {
                    // A fresh adapter over the shortened list makes every page rebind to its new
                    // position.
                    pager.adapter = AvatarPager(items)
                    // The false flag jumps without animation; coerceAtMost covers deleting the
                    // last page, e.g. shown 4 with four items left becomes 3.
                    pager.setCurrentItem(shown.coerceAtMost(items.lastIndex), false)
                    // Called directly so the total in the label reflects the shorter list.
                    updateCounter(pager.currentItem)
                }
            }
        }.onFailure { error -> runOnUiThread { Toast.makeText(this, error.message ?: "Не удалось удалить аватар", Toast.LENGTH_LONG).show() } }
    }

    /**
     * avatars is the activity's items list, not a copy, so removals change getItemCount.
     */
    private inner class AvatarPager(private val avatars: List<JSONObject>) : RecyclerView.Adapter<AvatarHolder>() {
        /**
         * Each page is a plain black frame filling the pager; its content is added in bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AvatarHolder(FrameLayout(parent.context).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        })
        override fun getItemCount() = avatars.size
        /**
         * Pages bind by url only; a record without "url" passes an empty string.
         */
        override fun onBindViewHolder(holder: AvatarHolder, position: Int) = holder.bind(avatars[position].optString("url"))
    }

    inner class AvatarHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
        /**
         * Holders are recycled, so bind first clears the previous page's image and status views.
         */
        fun bind(url: String) {
            frame.removeAllViews()
            val image = ZoomImageView(this@AvatarViewerActivity)
            frame.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val status = TextView(this@AvatarViewerActivity).apply {
                text = "Загрузка…"; gravity = Gravity.CENTER; setTextColor(0xFFAEB7C0.toInt())
            }
            frame.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The bitmap load runs off the UI thread; a null result counts as a failure.
            thread {
                val bitmap = AvatarCache.bitmap(this@AvatarViewerActivity, url)
                runOnUiThread {
                    // On success the loading label is removed; on failure it stays and shows the
                    // error text instead.
                    if (bitmap != null) { image.setImageBitmap(bitmap); frame.removeView(status) }
                    else { status.text = "Не удалось загрузить фотографию"; status.setTextColor(Color.WHITE) }
                }
            }
        }
    }
}
