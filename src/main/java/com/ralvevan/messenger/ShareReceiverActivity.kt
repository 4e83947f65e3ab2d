/*
 * Takes content shared from other apps, lets the user pick a chat, and posts either the shared
 * text or up to ten shared streams re-encoded as JPEG. onCreate checks for a token, fills `uris`
 * and `sharedText` once, then shows the chat list, whose rows are loaded on a background thread.
 * Tapping a chat sends text at once when there are no streams; otherwise it opens a preview with a
 * caption field. The send button makes `prepare` build a JPEG for each stream, uploads each one to
 * get an attachment id, and then posts a single image message carrying those ids.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ShareReceiverActivity : AppCompatActivity() {
    private val uris = mutableListOf<Uri>()
    private var sharedText = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        telegramWindow()
        // Without a token the user is sent to login and the share is dropped, because the new
        // intent carries none of the shared extras.
        if (Api.accessToken() == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        collectUris()
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // An intent with neither a stream nor non-blank text has nothing to send, so the activity
        // closes before any UI is built.
        if (uris.isEmpty() && sharedText.isBlank()) {
            finish()
            return
        }
        showChats()
    }

    /**
     * Gathers stream URIs from the extras first and then from clipData, which is where some
     * senders put them. A clipData item is skipped if its URI is already in the list, but repeated
     * entries inside the extras list itself are kept.
     */
    private fun collectUris() {
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris += it }
        }
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i).uri?.let { uri ->
                    if (!uris.contains(uri)) uris += uri
                }
            }
        }
        // Keeps the first ten URIs and drops the rest from the end; for example, 13 collected URIs
        // lose the last three.
        while (uris.size > 10) uris.removeLast()
    }

    private fun showChats() {
        val root = vertical().apply { setBackgroundColor(Palette.screen(this@ShareReceiverActivity)) }
        root.addView(topBar("Отправить в…", "‹", { finish() }))
        val chats = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ShareReceiverActivity)
        }
        // A tapped row passes its chat JSON to showPreview.
        val adapter = ChatAdapter(mutableListOf(), { showPreview(it) })
        chats.adapter = adapter
        root.addView(chats, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The network call runs off the main thread, and the result or error toast is posted back
        // with runOnUiThread.
        thread {
            runCatching {
                val json = JSONArray(Api.request("/chats"))
                (0 until json.length()).map { json.getJSONObject(it) }
            }.onSuccess { items -> runOnUiThread { adapter.replace(items) } }
                .onFailure { error -> runOnUiThread { Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() } }
        }
    }

    private fun showPreview(chat: JSONObject) {
        // Shared text is sent only on this path; when streams are present, the preview starts with
        // an empty caption.
        if (uris.isEmpty()) {
            sendText(chat.optString("id"))
            return
        }
        val root = vertical().apply { setBackgroundColor(Palette.screen(this@ShareReceiverActivity)) }
        // The back arrow rebuilds the chat screen, which fetches the chat list again.
        root.addView(topBar(chat.optString("display_title", "Диалог"), "‹", { showChats() }))
        val strip = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        uris.forEach { uri ->
            strip.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageURI(uri)
                background = rounded(Palette.divider(this@ShareReceiverActivity), dp(14))
                // Clipping to the background outline gives each thumbnail the rounded corners of
                // its background shape.
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }, LinearLayout.LayoutParams(dp(118), dp(150)).apply { marginEnd = dp(8) })
        }
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(strip)
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val caption = EditText(this).apply {
            hint = "Добавить подпись"
            maxLines = 5
            textSize = 16f
            setTextColor(Palette.text(this@ShareReceiverActivity))
            setHintTextColor(Palette.secondary(this@ShareReceiverActivity))
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = rounded(if (isDark()) 0xFF233241.toInt() else 0xFFEEF3F7.toInt(), dp(20))
        }
        root.addView(caption, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(dp(12), dp(8), dp(12), dp(8))
        })
        val send = TextView(this).apply {
            text = "Отправить ${uris.size}"
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(0xFFFFFFFF.toInt())
            background = rounded(Palette.BLUE, dp(20))
            setOnClickListener {
                // The button is disabled while the upload runs so that repeated taps cannot start
                // parallel sends; the failure handler enables it again.
                isEnabled = false
                text = "Отправляю…"
                // The button itself is passed along so the background thread can restore its label
                // and state on failure.
                this@ShareReceiverActivity.send(chat.optString("id"), caption.text.toString().trim(), this)
            }
        }
        root.addView(send, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply {
            // The bottom system inset is added so the button stays above the navigation bar.
            setMargins(dp(12), 0, dp(12), dp(14) + bottomSystemInset())
        })
        setContentView(root)
    }

    /**
     * Text is cut to 8000 characters, and each call gets a fresh client_message_id. On failure a
     * toast is shown and the activity stays open so the user can pick another chat.
     */
    private fun sendText(chatId: String) = thread {
        runCatching { Api.request("/chats/$chatId/messages", "POST", JSONObject().put("kind", "text").put("text", sharedText.take(8000)).put("client_message_id", UUID.randomUUID().toString())) }
            .onSuccess { runOnUiThread { Toast.makeText(this, "Отправлено", Toast.LENGTH_SHORT).show(); finish() } }
            .onFailure { error -> runOnUiThread { Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() } }
    }

    /**
     * Uploads run one after another in `uris` order, so the ids follow the order of the
     * thumbnails. The first failure stops the loop, and then no message is posted.
     */
    private fun send(chatId: String, caption: String, button: TextView) = thread {
        val prepared = mutableListOf<File>()
        runCatching {
            val ids = JSONArray()
            uris.forEachIndexed { index, uri ->
                val file = prepare(uri, index)
                prepared += file
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaType()))
                    .build()
                val request = Request.Builder()
                    .url("${Api.BASE}/attachments")
                    .header("Authorization", "Bearer ${Api.accessToken()}")
                    .post(body).build()
                // A client derived from Api.client gets a five-minute write timeout for large
                // uploads and keeps the rest of its settings.
                Api.client.newBuilder().writeTimeout(5, TimeUnit.MINUTES).build().newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    // If the response is an error, the server's "detail" field is used when the
                    // body parses as JSON, otherwise a generic message. error() throws, and the
                    // outer runCatching catches it.
                    if (!response.isSuccessful) error(runCatching { JSONObject(raw).getString("detail") }.getOrDefault("Ошибка загрузки"))
                    ids.put(JSONObject(raw).getString("id"))
                }
            }
            // The message is posted only after every upload has returned an id, and the text field
            // is left out when the caption is blank.
            Api.request(
                "/chats/$chatId/messages",
                "POST",
                JSONObject().put("kind", "image").put("attachment_ids", ids)
                    .put("client_message_id", UUID.randomUUID().toString())
                    .apply { if (caption.isNotBlank()) put("text", caption) },
            )
        }.onSuccess { runOnUiThread { Toast.makeText(this, "Отправлено", Toast.LENGTH_SHORT).show(); finish() } }
            .onFailure { error -> runOnUiThread { button.isEnabled = true; button.text = "Отправить ${uris.size}"; Toast.makeText(this, error.message ?: "Не удалось отправить", Toast.LENGTH_LONG).show() } }
        // Every temp file created before a success or a failure is in `prepared`, so all of them
        // are deleted here either way.
        prepared.forEach(File::delete)
    }

    /**
     * Reads the whole stream into memory. The `!!` throws when the resolver returns no stream, and
     * send's runCatching reports that as a failed send.
     */
    private fun prepare(uri: Uri, index: Int): File {
        var bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // Read only the bounds first to pick a power-of-two sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // The sample size doubles until both sides fit within 2560. For a 6000×4000 image, 1 gives
        // 6000, 2 gives 3000, and 4 gives 1500×1000, so the sample size is 4.
        while (bounds.outWidth / sample > 2560 || bounds.outHeight / sample > 2560) sample *= 2
        fun decode(options: BitmapFactory.Options): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // A null result means the bytes could not be decoded as an image, so this stream aborts
        // the whole send.
        val bitmap = decode(BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Не удалось прочитать фото")
        // Apply the EXIF rotation; unreadable metadata counts as normal orientation.
        val orientation = runCatching {
            // EXIF is read from a second stream opened on the same URI.
            contentResolver.openInputStream(uri)!!.use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Only the three pure rotations are mapped; mirrored and transposed orientations fall
        // through to 0 degrees.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val oriented = Matrix().apply {
            postRotate(degrees)
        }.let { matrix ->
            if (matrix.isIdentity) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        // The index and timestamp in the name keep the files of one batch apart in cacheDir; each
        // image is written as JPEG at quality 91.
        return File(cacheDir, "shared-$index-${System.currentTimeMillis()}.jpg").also { file ->
            FileOutputStream(file).use { output ->
                oriented.compress(Bitmap.CompressFormat.JPEG, 91, output)
            }
        }
    }
}
