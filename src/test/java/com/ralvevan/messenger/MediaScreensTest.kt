/*
 * Tests the media screens: forwarding, the share target, a chat's media list, and the full-screen
 * viewer's paging, saving, forwarding, zooming and load errors. Each test signs in through
 * StubServerRule, builds messages through Api against the stub, opens a screen, drives it by
 * tapping labels, and waits on the server before checking the stub's state or the next started
 * Intent. Native graphics are on, so files that must decode are real JPEGs.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// Native graphics decode and encode real JPEGs.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaScreensTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created only on first access. In the share test it must be read before the share screen
     * opens, so that Bob's chat is in the list.
     */
    private val chat by lazy { server.stub.directChat(server.stub.userId("alice")!!, server.stub.userId("bob")!!) }

    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    /**
     * Uploads one file and wraps its id in a one-element JSONArray, the form that `attachment_ids`
     * takes when a message is posted.
     */
    private fun attach(name: String, bytes: ByteArray, type: String = "image/jpeg") = JSONArray().put(uploadFile("/attachments", name, bytes, type).getString("id"))
    /**
     * Returns the chat's messages in the order the server's JSON array lists them. The assertions
     * below depend on that order.
     */
    private fun messages(chat: String) = JSONArray(Api.request("/chats/$chat/messages")).let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Peeks first, so the wait does not consume the Intent. It then pops it, so a second call
     * looks at the next Intent started.
     */
    private fun started(activity: android.app.Activity): Intent { server.until { shadowOf(activity).peekNextStartedActivity() != null }; return shadowOf(activity).nextStartedActivity }

    @Test fun forwardsOneMessageOneAttachmentAndSeveralMessagesToThePickedChat() {
        server.signIn("alice")
        val group = server.stub.groupChat("Семья", server.stub.userId("alice")!!, listOf(server.stub.userId("bob")!!))
        // attach returns an array holding the first id, and the second id is appended to it. The
        // album message therefore carries two attachments in upload order.
        val photos = attach("1.jpg", byteArrayOf(1)).put(attach("2.jpg", byteArrayOf(2)).getString(0))
        val album = postTo(chat, JSONObject().put("kind", "image").put("text", "фото").put("attachment_ids", photos)).getString("id")
        val note = postTo(chat, JSONObject().put("text", "привет")).getString("id")
        // Three forwards in turn: the whole album, only its second photo (`attachment_ids` given
        // as a JSON string), and the album plus the note in one go (`message_ids`).
        for (extras in listOf<Intent.() -> Unit>({ putExtra("message_id", album) },
            { putExtra("message_id", album); putExtra("attachment_ids", JSONArray().put(photos.getString(1)).toString()) },
            { putExtra("message_ids", JSONArray().put(album).put(note).toString()) })) {
            val forward = screen(ForwardActivity::class.java, extras)
            server.shows(forward, "Семья")
            forward.root.tap("Семья")
            // Each forward screen must finish before the next one opens, so the group's messages
            // arrive in loop order.
            server.until { forward.isFinishing }
        }
        // optString gives "" for a forwarded message with no text. Attachment ids are compared
        // with the originals, so a forward has to reference the same uploads.
        val got = messages(group).map { m -> listOf(m.optString("text"), m.getJSONArray("attachments").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }) }
        val all = List(2) { photos.getString(it) }
        // Four messages result: the whole album keeps its caption; the single-photo forward has an
        // empty caption and only the second id; and the batch forward adds the album again
        // followed by the note.
        assertEquals(listOf(listOf("фото", all), listOf("", all.drop(1)), listOf("фото", all), listOf("привет", emptyList<String>())), got)
    }

    @Test fun sharedTextAndImagesGoToTheChosenChatWithTheCaption() {
        server.signIn("alice")
        val withBob = chat // made before the share screen lists the chats
        val (one, two) = List(2) { Uri.fromFile(File(app.cacheDir, "s$it.jpg").apply { writeBytes(jpeg()) }) }
        // A null caption means the share is sent as soon as Bob is tapped. Otherwise the test
        // types into the screen's only EditText and presses the send button.
        fun share(caption: String?, extras: Intent.() -> Unit) {
            val share = screen(ShareReceiverActivity::class.java, extras)
            server.shows(share, "Bob")
            share.root.tap("Bob")
            if (caption != null) { share.root.all<EditText>().single().setText(caption); share.root.tap("Отправить") }
            server.until { share.isFinishing }
        }
        share(null) { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "ссылка дня") }
        share("одна") { action = Intent.ACTION_SEND; type = "image/jpeg"; putExtra(Intent.EXTRA_STREAM, one) }
        share("две") { action = Intent.ACTION_SEND_MULTIPLE; type = "image/*"; putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(one, two)) }
        // Plain text arrives with no attachments, and each image share carries the typed caption
        // with one or two attachments.
        assertEquals(listOf("ссылка дня" to 0, "одна" to 1, "две" to 2), messages(withBob).map { it.getString("text") to it.getJSONArray("attachments").length() })
    }

    @Test fun sharingWithoutASessionOpensLogin() {
        val share = screen(ShareReceiverActivity::class.java) { action = Intent.ACTION_SEND; putExtra(Intent.EXTRA_TEXT, "привет") }
        // No signIn was called, so the share screen must start LoginActivity and finish itself.
        assertEquals(listOf(LoginActivity::class.java.name, true), listOf(shadowOf(share).nextStartedActivity.component!!.className, share.isFinishing))
    }

    @Test fun chatMediaShowsTheFourCategoriesOpensFilesAndLinksAndGoesToTheMessage() {
        server.signIn("alice")
        // Only the first and fourth ids returned by seedMedia are used: the photo's message and
        // the voice message.
        val (photo, _, _, voice) = seedMedia(chat)
        val media = screen(ChatMediaActivity::class.java) { putExtra("chat_id", chat); putExtra("title", "Bob") }
        val list = media.root.all<RecyclerView>().single()
        // The media tab opens first and lists a single item, the seeded photo.
        server.until { list.childCount == 1 }
        list.getChildAt(0).performClick()
        assertEquals(photo, JSONArray(started(media).getStringExtra("media")).getJSONObject(0).getString("message_id"))
        media.root.tap("Файлы"); server.shows(media, "📎  plan.pdf")
        media.root.tap("plan.pdf")
        // Opening a file goes through a chooser. The inner Intent has to carry a FileProvider URI
        // under the app's authority and the PDF MIME type.
        val file = started(media).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("com.ralvevan.messenger.files", "application/pdf"), listOf(file.data!!.authority, file.type))
        media.root.tap("Ссылки"); server.shows(media, "example.org")
        media.root.tap("example.org")
        assertEquals(Uri.parse("https://example.org/x"), started(media).data)
        media.root.tap("Голосовые"); server.shows(media, "Голосовое сообщение")
        // A long press on a voice row returns to the chat. The screen hands over the message id
        // and finishes.
        media.root.tap("Голосовое сообщение", long = true)
        assertEquals(listOf(voice, true), listOf(started(media).getStringExtra("jump_message_id"), media.isFinishing))
    }

    @Test fun mediaViewerPagesSavesToTheGalleryAndForwardsTheCurrentItem() {
        server.signIn("alice")
        val items = JSONArray()
        // Each image is posted as its own message. The item built here holds the attachment id,
        // the kind and the message id, so the viewer can forward the right message.
        repeat(2) { val ids = attach("$it.jpg", jpeg()); items.put(JSONObject().put("id", ids.getString(0)).put("kind", "image")
            .put("message_id", postTo(chat, JSONObject().put("kind", "image").put("attachment_ids", ids)).getString("id"))) }
        val viewer = screen(MediaViewerActivity::class.java) { putExtra("media", items.toString()); putExtra("index", 0) }
        assertEquals(1, viewer.root.withText("1 из 2").size)
        // `false` turns off smooth scrolling, so the page and its counter change without any
        // animation running.
        viewer.root.all<ViewPager2>().single().setCurrentItem(1, false)
        assertEquals(1, viewer.root.withText("2 из 2").size)
        viewer.root.tap("⋮")
        // The overflow menu is a PopupWindow, not part of the activity's views, so it is found
        // through the application shadow.
        shadowOf(app).latestPopupWindow.contentView.tap("Сохранить в галерею")
        server.until { ShadowToast.showedToast("Сохранено в галерею") }
        // Saving writes exactly one row to MediaStore, and the row keeps the JPEG MIME type.
        assertEquals("image/jpeg", shadowOf(viewer.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        viewer.root.tap("Переслать")
        val forward = shadowOf(viewer).nextStartedActivity
        // Forward acts on the page being shown: the message id of item 1, and a JSON array holding
        // only that item's attachment id.
        assertEquals(listOf(ForwardActivity::class.java.name, items.getJSONObject(1).getString("message_id"), JSONArray().put(items.getJSONObject(1).getString("id")).toString()),
            listOf(forward.component!!.className, forward.getStringExtra("message_id"), forward.getStringExtra("attachment_ids")))
    }

    @Test fun aZoomedPhotoFollowsTheDraggingFinger() {
        server.signIn("alice")
        val viewer = screen(MediaViewerActivity::class.java) { putExtra("media", JSONArray().put(JSONObject().put("id", attach("p.jpg", jpeg()).getString(0)).put("kind", "image")).toString()) }
        server.until { viewer.root.all<ZoomImageView>().isNotEmpty() }
        val photo = viewer.root.all<ZoomImageView>().single()
        val start = SystemClock.uptimeMillis()
        // Every event comes from one finger at y = 200. The times are offsets from the same start,
        // so the gaps between events are controlled.
        fun touch(action: Int, x: Float, at: Long) = viewer.dispatchTouchEvent(MotionEvent.obtain(start + at, start + at, action, x, 200f, 0))
        // A double tap zooms in, then one finger drags 90 px to the right.
        listOf(0L, 50L, 150L, 200L).forEachIndexed { i, at -> touch(if (i % 2 == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, 100f, at) }
        // A double tap here zooms to exactly 2.5×.
        server.until { photo.scaleX == 2.5f }
        // Pressing down 800 ms after the last tap is too late to count as part of a tap sequence,
        // so this starts a drag.
        touch(MotionEvent.ACTION_DOWN, 100f, 1000)
        listOf(130f, 160f, 190f).forEach { touch(MotionEvent.ACTION_MOVE, it, 1010) }
        // The moves end at x = 190, which is 90 px from the down point at 100. The photo must move
        // by exactly that amount, with no vertical drift.
        assertEquals(listOf(90f, 0f), listOf(photo.translationX, photo.translationY))
    }

    @Test fun aPhotoThatCannotBeFetchedShowsWhyInsteadOfSpinning() {
        server.signIn("alice")
        // The stub has no attachment called "gone", so the fetch fails.
        val viewer = screen(MediaViewerActivity::class.java) { putExtra("media", JSONArray().put(JSONObject().put("id", "gone").put("kind", "image")).toString()) }
        server.until { ShadowToast.showedToast("Не удалось загрузить медиа") }
        // After the error toast, no spinner may remain anywhere in the viewer.
        assertEquals(0, viewer.root.all<ProgressBar>().size)
    }
}
