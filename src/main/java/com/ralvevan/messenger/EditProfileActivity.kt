/*
 * Builds a profile editor screen entirely in code and seeds it from a user JSON passed in the
 * intent, or from Api.user(). Text fields are read only when the check button calls save, which
 * sends a PATCH to /users/me on a background thread and returns the server's user as the activity
 * result. Avatar changes take their own path: pick opens the content picker, its URI goes to
 * AvatarEditorActivity through crop, and the returned URI is uploaded by uploadAvatar. The upload
 * replaces user and rebinds the avatar. Both launchers are registered as properties because
 * androidx requires registration before the activity is started.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class EditProfileActivity : AppCompatActivity() {
    /**
     * Current profile JSON, replaced after a successful avatar upload; save builds its payload
     * from the fields, not from this object.
     */
    private lateinit var user: JSONObject
    private lateinit var avatar: AvatarView
    private lateinit var name: EditText
    private lateinit var status: EditText
    private lateinit var emoji: EditText
    private lateinit var bio: EditText
    /**
     * A result with no data URI, such as a cancelled edit, is ignored without any message.
     */
    private val crop = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.data?.let { uploadAvatar(it) }
    }
    /**
     * The picker returns null when the user backs out. The read-grant flag lets the editor open
     * the picked content URI.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) crop.launch(Intent(this, AvatarEditorActivity::class.java).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); telegramWindow(this)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Falls back from the intent extra to the cached user and then to an empty object, so the
        // fields render blank instead of failing.
        user = JSONObject(intent.getStringExtra("user") ?: Api.user()?.toString() ?: "{}")
        val root = vertical().apply { setBackgroundColor(Palette.screen(this@EditProfileActivity)) }
        root.addView(topBar("Редактирование профиля", "‹", { finish() }, "✓", { save() }))
        // The bottom system inset is added so the last text clears the navigation bar.
        val content = vertical().apply { setPadding(dp(14), dp(18), dp(14), dp(30) + bottomSystemInset(this@EditProfileActivity)) }
        val hero = vertical().apply { gravity = Gravity.CENTER; background = brandGradient(dp(26)); setPadding(dp(16), dp(22), dp(16), dp(20)); outlineProvider = ViewOutlineProvider.BACKGROUND; clipToOutline = true }
        // A blank URL, or the literal text "null" that optString yields for a JSON null, is
        // treated as having no photo.
        avatar = AvatarView(this).apply { bind(user.optString("display_name"), user.optString("avatar_url").takeIf { it.isNotBlank() && it != "null" }); setOnClickListener { pick.launch("image/*") } }
        // Avatar with a camera badge pinned to its bottom-end corner.
        val avatarFrame = FrameLayout(this).apply {
            addView(avatar, FrameLayout.LayoutParams(dp(104), dp(104), Gravity.CENTER))
            addView(ImageView(this@EditProfileActivity).apply {
                setImageResource(R.drawable.ic_camera_flip); imageTintList = ColorStateList.valueOf(Color.WHITE);
                background = rounded(Palette.BLUE, 999f); setPadding(dp(9), dp(9), dp(9), dp(9)); setOnClickListener { pick.launch("image/*") }
            }, FrameLayout.LayoutParams(dp(38), dp(38), Gravity.BOTTOM or Gravity.END).apply { marginEnd = dp(3); bottomMargin = dp(2) })
        }
        hero.addView(avatarFrame, LinearLayout.LayoutParams(dp(112), dp(112)))
        hero.addView(TextView(this).apply { text = "Нажмите, чтобы изменить фото"; textSize = 13f; setTextColor(0xd9ffffff.toInt()); setPadding(0, dp(10), 0, 0) })
        content.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
        val form = vertical().apply { background = glass(); setPadding(dp(15), dp(11), dp(15), dp(14)) }
        // The text is set before the LengthFilter is attached, so the limit applies only to later
        // edits. Multi-line fields show 3 to 4 lines.
        fun field(hint: String, max: Int, value: String, single: Boolean = true) = EditText(this).apply { this.hint = hint; setText(value); filters = arrayOf(InputFilter.LengthFilter(max)); isSingleLine = single; maxLines = if (single) 1 else 4; minLines = if (single) 1 else 3; textSize = 16f; setTextColor(Palette.text(context)); setHintTextColor(Palette.secondary(context)); setPadding(dp(13), dp(10), dp(13), dp(10)); background = rounded(if (isDark(context)) 0x77334858 else 0x99f2f6fa.toInt(), dp(15).toFloat()) }
        fun label(t: String) = TextView(this).apply { text = t; textSize = 11.5f; letterSpacing = .08f; setTextColor(Palette.BLUE); setPadding(dp(3), dp(12), 0, dp(5)) }
        name = field("Имя", 120, user.optString("display_name"))
        // The 16-character limit counts UTF-16 units, so a composed emoji uses several of them.
        emoji = field("Эмодзи рядом с именем", 16, user.optString("status_emoji").takeIf { it != "null" } ?: "")
        status = field("Короткий статус — например, «На работе»", 80, user.optString("status_text").takeIf { it != "null" } ?: "")
        bio = field("О себе", 160, user.optString("bio").takeIf { it != "null" } ?: "", false)
        form.addView(label("ИМЯ")); form.addView(name); form.addView(label("ЭМОДЗИ-НАСТРОЕНИЕ")); form.addView(emoji)
        // Preset emoji grid; tapping one fills the emoji field.
        val emojis = GridLayout(this).apply { columnCount = 8 }
        listOf("😊","❤️","🔥","✨","😎","🥰","🚀","🌙").forEach { e ->
            emojis.addView(TextView(this).apply { text = e; textSize = 23f; gravity = Gravity.CENTER; setOnClickListener { emoji.setText(e) } }, GridLayout.LayoutParams().apply { width = 0; height = dp(44); columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f) })
        }
        form.addView(emojis)
        form.addView(label("СТАТУС")); form.addView(status); form.addView(label("О СЕБЕ")); form.addView(bio)
        content.addView(form)
        content.addView(TextView(this).apply { text = "@${user.optString("username")}\nИмя пользователя выдаётся администратором и не меняется здесь."; textSize = 13f; setTextColor(Palette.secondary(context)); setPadding(dp(10), dp(13), dp(10), 0) })
        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false; addView(content) }
        // The 260 ms delay lets the keyboard resize the window first. The field offset inside form
        // plus form's offset inside content, less a 24dp margin, gives the target: with field.top
        // 300 and form.top 400 at 3x density, y = 700 − 72 = 628. The result is clamped at 0.
        fun revealFocusedField(field: EditText) = scroll.postDelayed({
            val y = field.top + form.top - dp(24)
            scroll.smoothScrollTo(0, y.coerceAtLeast(0))
        }, 260)
        listOf(name, emoji, status, bio).forEach { field ->
            // Scroll the focused field into view once the keyboard has had time to open.
            field.setOnFocusChangeListener { _, focused -> if (focused) revealFocusedField(field) }
        }
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)); setContentView(root)
        // This replaces the system handling of the bottom inset for root, so the scroll area
        // shrinks above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // Pad the bottom by the keyboard or the navigation bar, whichever is taller.
            v.setPadding(0, 0, 0, maxOf(ime, nav))
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces one inset pass now, so the padding is correct before any keyboard appears.
        ViewCompat.requestApplyInsets(root)
    }

    private fun save() {
        // A name that is blank after trimming stops the save and shows an error on the field; no
        // request is sent.
        val displayName = name.text.toString().trim(); if (displayName.isBlank()) { name.error = "Введите имя"; return }
        // All four fields are sent on every save, trimmed; empty strings are sent as they are.
        val payload = JSONObject().put("display_name", displayName).put("bio", bio.text.toString().trim()).put("status_text", status.text.toString().trim()).put("status_emoji", emoji.text.toString().trim())
        // The request runs off the UI thread. On success the shared user cache is updated before
        // the updated JSON is returned to the caller. On failure a toast shows the exception
        // message, or a fallback text if there is none.
        thread { runCatching { JSONObject(Api.request("/users/me", "PATCH", payload)) }.onSuccess { updated -> Api.updateUser(updated); runOnUiThread { setResult(Activity.RESULT_OK, Intent().putExtra("user", updated.toString())); finish() } }.onFailure { error -> runOnUiThread { Toast.makeText(this, error.message ?: "Не удалось сохранить профиль", Toast.LENGTH_LONG).show() } } }
    }

    /**
     * All work, including reading the file, runs on a new background thread, and the UI is touched
     * only through runOnUiThread.
     */
    private fun uploadAvatar(uri: Uri) = thread {
        runCatching {
            // The old URL is read before the upload so its cached image can be dropped once the
            // new one is stored.
            val previousUrl = user.optString("avatar_url")
            // The MIME type falls back to JPEG when the resolver does not know it. The part name
            // is always avatar.jpg.
            val type = contentResolver.getType(uri) ?: "image/jpeg"
            // The whole image is read into memory. A null stream throws inside runCatching and
            // ends in the failure toast.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val request = Request.Builder().url("${Api.BASE}/users/me/avatar").header("Authorization", "Bearer ${Api.accessToken()}")
                .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "avatar.jpg", bytes.toRequestBody(type.toMediaType())).build()).build()
            // On a non-2xx status, the "detail" field of the JSON error body becomes the message,
            // or a fallback if the body is not JSON. error() throws, so the success path below is
            // skipped.
            val updated = Api.client.newCall(request).execute().use { response -> val text = response.body?.string().orEmpty(); if (!response.isSuccessful) error(runCatching { JSONObject(text).getString("detail") }.getOrDefault("Не удалось изменить фото")); JSONObject(text) }
            // The cache is invalidated only after the server has accepted the new photo.
            AvatarCache.invalidate(this, previousUrl)
            Api.updateUser(updated)
            updated
        }.onSuccess { updated -> user = updated; runOnUiThread { avatar.bind(updated.optString("display_name"), updated.optString("avatar_url")); Toast.makeText(this, "Фото обновлено", Toast.LENGTH_SHORT).show() } }
        .onFailure { error -> runOnUiThread { Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() } }
    }

    /**
     * Forms a diagonal translucent gradient card with 24dp corners and a 1dp border; the colour
     * pairs switch on dark mode.
     */
    private fun glass() = GradientDrawable(GradientDrawable.Orientation.TL_BR, if (isDark(this)) intArrayOf(0xe6203040.toInt(), 0xd9182633.toInt()) else intArrayOf(0xf4ffffff.toInt(), 0xe9edf5fb.toInt())).apply { cornerRadius = dp(24).toFloat(); setStroke(dp(1), if (isDark(this@EditProfileActivity)) 0x48638398 else 0xaaffffff.toInt()) }
}
