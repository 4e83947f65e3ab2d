/*
 * The chat's photo attachments are tested end to end, from the phone's library to the server.
 * PhotoLibrary is a ContentProvider registered under MediaStore's authority before each test, and
 * it serves camera photos whose bytes are JPEGs of known widths. ChatActivity picks them through
 * its attachment sheet, and the stub server behind StubServerRule receives the messages. A photo's
 * width (n + 40 for the n-th) identifies it after upload, and bytes are compared only where
 * originals must arrive unchanged. Messages are read back as bob, and attachments through
 * MediaCache, once the chat shows a sent, non-pending image row.
 */
package com.ralvevan.messenger

import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The phone's photo library as MediaStore serves it: image rows with their bucket; each row's bytes are a file. */
class PhotoLibrary : ContentProvider() {
    /**
     * Inserted rows in insertion order; a row's position plus one is its _id.
     */
    private val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * The new id is computed before the row is appended, so the first insert gets 1; the item's
     * bytes live in the file DCIM/<id>.jpg under filesDir.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.size + 1L).also { item ->
        val file = File(context!!.filesDir, "DCIM/${rows.size + 1}.jpg").apply { parentFile!!.mkdirs(); createNewFile() }
        // Robolectric's shadow resolver serves openInputStream and openOutputStream for this uri
        // from that file, so written bytes read back unchanged.
        shadowOf(context!!.contentResolver).run { registerInputStreamSupplier(item) { file.inputStream() }; registerOutputStreamSupplier(item) { file.outputStream() } }
        // date_added copies the id, so later inserts sort as newer; a row without a bucket, such
        // as a photo the app saves, goes to "saved".
        rows += ContentValues(values).apply { put("_id", rows.size + 1L); put("date_added", rows.size + 1L); if (!containsKey("bucket_id")) put("bucket_id", "saved") }
    }
    /**
     * Only the presence of a selection matters: when there is one, args[0] must equal the row's
     * bucket_id. A numeric last path segment further limits the result to that _id. With ids 1 to
     * 3 in the camera bucket, the cursor lists 3, 2, 1.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
        if (args?.firstOrNull() == "camera") slowCamera?.await()
        rows.filter { (selection == null || it.getAsString("bucket_id") == args!![0]) && uri.lastPathSegment?.toLongOrNull().let { id -> id == null || id == it.getAsLong("_id") } }
            .sortedByDescending { it.getAsLong("date_added") }.forEach { row -> addRow(projection!!.map(row::get)) }
    }
    /**
     * The last test expects this message, with the missing uri, in its failure toast.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("No photo $uri")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    /** While set, a query of the camera bucket waits for it, as on a slow phone. */
    companion object { @Volatile var slowCamera: CountDownLatch? = null }
}

// Real JPEG coding; a tall screen so the sheet lays out every gallery cell.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class ChatAttachmentTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the stub is asked for users only inside a test, while the rule is active.
     */
    private val alice by lazy { server.stub.userId("alice")!! }
    private val chatId by lazy { server.stub.directChat(alice, server.stub.userId("bob")!!) }

    @Before fun library() { Robolectric.setupContentProvider(PhotoLibrary::class.java, MediaStore.AUTHORITY) }

    /**
     * Encodes a plain width×30 bitmap at quality 90; width is the only property the tests read
     * back after decoding.
     */
    private fun jpeg(width: Int) = ByteArrayOutputStream().also { Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    // Photos the camera took, the n-th one n + 40 px wide; the gallery shows the newest first.
    private fun camera(count: Int) = (1..count).map { n ->
        val values = ContentValues().apply { put(MediaStore.Images.Media.BUCKET_ID, "camera"); put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera") }
        // The insert is followed by a write through openOutputStream, which stores the bytes in
        // the provider's file. The uris come back oldest first: camera(3) gives widths 41, 42 and
        // 43, which the gallery shows as 43, 42, 41.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!.also { uri -> app.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg(n + 40)) } }
    }

    private fun openChat(): ChatActivity {
        server.signIn("alice")
        val chat = JSONObject().put("id", chatId).put("kind", "direct").toString()
        // The extra carries only the chat id and kind "direct".
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", chat)).setup().get()
    }
    private fun sent(chat: ChatActivity): List<JSONObject> {
        // Waits for a sent image row in the chat, then reads the messages as bob, so the server's
        // copy is checked rather than the sender's.
        server.until { chat.adapter.snapshot().any { it.optString("kind") == "image" && !it.optBoolean("pending") } }
        server.signIn("bob")
        return JSONArray(Api.request("/chats/$chatId/messages")).let { a -> List(a.length(), a::getJSONObject) }
    }
    /**
     * Each attachment id is fetched through MediaCache, and the result is used as a file for
     * decoding and byte reads.
     */
    private fun attachments(message: JSONObject) = message.getJSONArray("attachments").let { a -> List(a.length()) { MediaCache.fetch(app, a.getJSONObject(it).getString("id")) } }

    /**
     * Root first, then each child's subtree, depth-first.
     */
    private fun all(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches the text or the hint, so the empty caption field is found by its hint.
     */
    private fun latest(text: String) = all(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.let { v -> v.text.toString() == text || v.hint?.toString() == text } == true }
    /**
     * The last child of the caption field's parent is clicked as the send control.
     */
    private fun EditText.send(caption: String) { setText(caption); (parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick() }
    private fun sheet(chat: ChatActivity, photos: Int): RecyclerView {
        chat.showAttachmentSheet()
        val grid = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<RecyclerView>().single()
        // Waits until the grid has laid out one cell per photo, which the tall screen qualifier
        // allows; badge() needs those holders to exist.
        server.until { grid.childCount == photos }
        return grid
    }
    private fun RecyclerView.badge(position: Int) = (findViewHolderForAdapterPosition(position) as GalleryAdapter.Holder).badge.performClick()

    @Test fun twoPickedPhotosGoAsOneAlbumWithTheCaptionAndAnEleventhIsRefused() {
        camera(11)
        val chat = openChat()
        val grid = sheet(chat, 11)
        (0..10).forEach { grid.badge(it) }
        // Taps on positions 0 to 9 select ten photos, and the tap on position 10 is refused with
        // this toast. The later taps on 2 to 9 deselect those photos again, leaving positions 0
        // and 1.
        assertEquals("В одном альбоме максимум 10 фото", ShadowToast.getTextOfLatestToast())
        (2..9).forEach { grid.badge(it) }
        (latest("Подпись") as EditText).send("Море")
        val album = sent(chat).single()
        assertEquals(listOf("image", "Море"), listOf(album.getString("kind"), album.getString("text")))
        // Of the widths 41 to 51 the gallery shows 51 first, so positions 0 and 1 are the 51 px
        // and 50 px photos, in that order.
        assertEquals(listOf(51, 50), attachments(album).map { BitmapFactory.decodeFile(it.path).width })
    }

    @Test fun previewSendsTheShownPhotoWithItsOwnCaption() {
        camera(3)
        val chat = openChat()
        // Tapping the cell, not its badge, opens the preview; position 1 among 43, 42 and 41 is
        // the 42 px photo.
        sheet(chat, 3).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (latest("Подпись") as EditText).send("Закат")
        val photo = sent(chat).single()
        assertEquals("Закат", photo.getString("text"))
        assertEquals(listOf(42), attachments(photo).map { BitmapFactory.decodeFile(it.path).width })
    }

    @Test fun originalsAreSentByteForByteWithoutCaption() {
        val photos = camera(2)
        val chat = openChat()
        sheet(chat, 2).run { badge(0); badge(1) }
        // No caption is typed, and the album is sent through the HD control.
        latest("HD").performClick()
        val album = sent(chat).single()
        assertEquals("", album.optString("text"))
        // Badges 0 and 1 are the newer photo, then the older one, hence the reversed insertion
        // order; every byte must match the library's copy.
        assertEquals(photos.reversed().map { uri -> app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() } }, attachments(album).map { it.readBytes().toList() })
    }

    @Test fun messageMenuSavesAReceivedPhotoAndDeletesOnePhotoOfMyAlbum() {
        // Bob's single photo is 60 px wide, and alice's album holds 61 px and 62 px photos.
        val received = server.stub.postFiles(chatId, server.stub.userId("bob")!!, "image", listOf(jpeg(60)))
        val album = server.stub.postFiles(chatId, alice, "image", listOf(jpeg(61), jpeg(62)))
        val chat = openChat()
        server.until { chat.adapter.itemCount == 2 }
        // Opens the action menu for the message with this id and clicks the row that holds the
        // item's text.
        fun menu(id: String, item: String) { chat.handleMessageAction(chat.adapter.snapshot().first { it.getString("id") == id }, chat.window.decorView, true); (latest(item).parent as View).performClick() }
        menu(received, "Сохранить фото")
        server.until { ShadowToast.showedToast("Сохранено фото: 1") }
        // The library holds no other photo, so the single row from queryPhotos(null) is the saved
        // copy, and its bytes equal a fresh jpeg(60).
        assertArrayEquals(jpeg(60), app.contentResolver.openInputStream(chat.queryPhotos(null).single())!!.use { it.readBytes() })
        menu(album, "Удалить фото из альбома")
        (latest("Фото 1").parent as View).performClick()
        // Confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        server.until { chat.adapter.snapshot().first { it.getString("id") == album }.getJSONArray("attachments").length() == 1 }
        // Removing "Фото 1", the 61 px photo, must leave only the 62 px one on the server.
        assertEquals(listOf(62), attachments(sent(chat).first { it.getString("id") == album }).map { BitmapFactory.decodeFile(it.path).width })
    }

    @Test fun anAlbumChosenWhileAnEarlierOneLoadsKeepsTheGallery() {
        camera(2)
        // A third photo in its own bucket; its file stays empty, because only the count is
        // checked.
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.Images.Media.BUCKET_ID, "trips"); put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Trips") })
        val grid = sheet(openChat(), 3)
        // Clicking the title shows the chosen album and opens the list of albums.
        val title = latest("Все фото  ▾") as TextView
        fun pick(album: String) { title.performClick(); (latest(album).parent as View).performClick() }
        // From here on, every query of the camera bucket blocks on this latch.
        val slow = CountDownLatch(1).also { PhotoLibrary.slowCamera = it }
        try {
            // Camera is chosen first and its query hangs; Trips, chosen next, answers with one
            // photo.
            pick("Camera"); pick("Trips")
            server.until { grid.adapter!!.itemCount == 1 }
        } finally { slow.countDown(); PhotoLibrary.slowCamera = null }
        // The camera's query now ends and its answer lands last.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        // The late camera answer must neither retitle the sheet nor replace the single Trips
        // photo.
        assertEquals(listOf("Trips  ▾", 1), listOf(title.text.toString(), grid.adapter!!.itemCount))
    }

    @Test fun albumIsPostedOnlyWhenEveryPhotoUploaded() {
        val photo = camera(1).single()
        val chat = openChat()
        // Id 99 was never inserted.
        val missing = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)
        chat.uploadPhotoQueue(listOf(photo, missing), "")
        // The second uri fails with the provider's FileNotFoundException message.
        server.until { ShadowToast.showedToast("Не удалось отправить альбом: No photo $missing") }
        server.signIn("bob")
        // Nothing reaches the server, not even the first, readable photo.
        assertEquals(0, JSONArray(Api.request("/chats/$chatId/messages")).length())
    }
}
