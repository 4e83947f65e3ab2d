package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Shared by the job tests: finding and touching views by their text, opening screens, seeding the stub server as the signed-in user.

/** Views under this one whose text or content description contains [text], ignoring case. */
fun View.withText(text: String): List<View> =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

/** This view and every view under it of type [T], in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** Taps (or long-presses) the first view showing [text], through its nearest ancestor that takes the touch. */
fun View.tap(text: String, long: Boolean = false) = generateSequence(withText(text).first()) { it.parent as? View }
    .first { if (long) it.isLongClickable else it.isClickable }.let { if (long) it.performLongClick() else it.performClick() }

val Activity.root: View get() = window.decorView

/** Waits until [activity] shows [text]. */
fun StubServerRule.shows(activity: Activity, text: String) = until { activity.root.withText(text).isNotEmpty() }

/** The window of the dialog or bottom sheet shown last. */
fun lastDialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Uploads [bytes] as the signed-in user in the multipart form the app sends; the server's JSON answer. */
internal fun uploadFile(path: String, name: String, bytes: ByteArray, type: String = "image/jpeg") = JSONObject(Api.client.newCall(
    Request.Builder().url(Api.BASE + path).header("Authorization", "Bearer ${Api.accessToken()}").post(MultipartBody.Builder()
        .setType(MultipartBody.FORM).addFormDataPart("file", name, bytes.toRequestBody(type.toMediaType())).build()).build()
).execute().use { it.body!!.string() })

internal fun postTo(chat: String, body: JSONObject) = JSONObject(Api.request("/chats/$chat/messages", "POST", body))

/** Posts a photo, a file, a link and a voice message to [chat]; their message ids in that order. */
internal fun seedMedia(chat: String): List<String> {
    fun file(kind: String, name: String, type: String, bytes: ByteArray) = JSONObject().put("kind", kind).put("attachment_ids", JSONArray().put(uploadFile("/attachments", name, bytes, type).getString("id")))
    return listOf(file("image", "p.jpg", "image/jpeg", byteArrayOf(1)), file("file", "plan.pdf", "application/pdf", byteArrayOf(2)),
        JSONObject().put("text", "см. https://example.org/x"), file("audio", "v.m4a", "audio/mp4", byteArrayOf(3))).map { postTo(chat, it).getString("id") }
}

/** Opens [type] through [launch]. */
internal fun <T : Activity> screen(type: Class<T>, extras: Intent.() -> Unit = {}): T = launch(Intent(RuntimeEnvironment.getApplication(), type).apply(extras))

/**
 * Starts the screen that [intent] asks for as a device does: resolved against the manifest, so an undeclared
 * activity fails. First drops FileProvider's roots, which it keeps in a static map across tests (each test has its own data dir).
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : Activity> launch(intent: Intent): T {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0) ?: throw AssertionError("no activity of the manifest takes $intent")
    return Robolectric.buildActivity(Class.forName(info.activityInfo.name) as Class<T>, intent).setup().get()
}

/** Waits until [from] starts a screen of [type], passing over others it starts (such as permission prompts); that Intent. */
fun StubServerRule.opens(from: Activity, type: Class<out Activity>): Intent {
    var next: Intent? = null
    until { next = shadowOf(from).nextStartedActivity ?: next; next?.component?.className == type.name }
    return next!!
}

/** The texts on screen under this view (an empty field shows its hint). */
fun View.texts(): List<String> = tree().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" }.toString() }.toList()

/** The shown TextView whose text, or hint while empty, is exactly [text]. */
fun View.byText(text: String): TextView = tree().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.ifEmpty { it.hint ?: "" }.toString() == text }
    ?: throw AssertionError("no \"$text\" in ${texts()}")

/** Taps the view showing [text] (or the nearest ancestor that takes taps). */
fun View.tapExact(text: String) = generateSequence<View>(byText(text)) { it.parent as? View }.first(View::hasOnClickListeners).performClick()

/** The shown view of the screen whose text is [text]. */
fun Activity.text(text: String): TextView = window.decorView.all<TextView>().first { it.isShown && it.text.toString() == text }

/** The first view under this one whose text contains [text] (case-insensitive), or null. */
fun View.viewWithText(text: String): View? = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

/** Clicks the view showing [text], or its nearest parent that takes clicks. */
fun View.clickText(text: String) = generateSequence(viewWithText(text) ?: error("no view shows \"$text\"")) { it.parent as? View }
    .first { it.hasOnClickListeners() }.performClick()
