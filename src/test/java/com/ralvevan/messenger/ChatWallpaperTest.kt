/*
 * These tests check what ChatActivity actually draws behind its messages. With native graphics,
 * the window is copied with PixelCopy and the middle screen row is sampled, where the empty
 * message list leaves only the wallpaper. Styles are switched by clicking in SettingsActivity's
 * chats section, or by writing AppSettings prefs directly. Each sample opens a fresh chat, so it
 * reads the current settings. The last test sends touch streams to the decor view to check the
 * swipe-back gesture and its exclusion for tagged views.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatWallpaperTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the stub is used only once the rule is active.
     */
    private val chatId by lazy { server.stub.directChat(server.stub.userId("alice")!!, server.stub.userId("bob")!!) }

    private fun openChat(): ChatActivity {
        server.signIn("alice")
        val chat = JSONObject().put("id", chatId).put("kind", "direct").toString()
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", chat)).setup().get()
    }
    private fun chatSettings() = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("section", "chats")).setup().get()
    // The middle row of the screen as drawn (hardware rendering, so the blur shows), where the empty message list shows only the wallpaper.
    private fun drawnRow(): IntArray {
        val chat = openChat()
        val decor = chat.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // The listener is empty; idling the main looper before reading lets the copy land in the
        // bitmap.
        PixelCopy.request(chat.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return IntArray(decor.width) { bitmap.getPixel(it, decor.height / 2) }
    }
    private fun all(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.click(text: String) = all(window.decorView).first { (it as? TextView)?.text?.toString() == text }.performClick()

    @Test fun eachStyleAndTheDarkThemeDrawADifferentBackground() {
        val settings = chatSettings()
        // Each style is sampled at x = 10, and the dark theme adds a sixth sample; all six must
        // differ.
        val drawn = listOf("Авто по теме", "Ночной синий", "Океан", "Классический фон", "Светлый RALVEVAN").map { settings.click(it); drawnRow()[10] }
        settings.click("Тёмная")
        assertEquals(6, (drawn + drawnRow()[10]).distinct().size)
    }

    @Test fun customImageBrightnessAndBlurChangeTheDrawnBackground() {
        val settings = chatSettings()
        // Even indices are black, and since 64 is even the colour follows the column, which gives
        // one-pixel vertical stripes that repeat on every row.
        val stripes = Bitmap.createBitmap(IntArray(64 * 64) { if (it % 2 == 0) Color.BLACK else Color.WHITE }, 64, 64, Bitmap.Config.ARGB_8888)
        val image = File(app.cacheDir, "stripes.png").apply { outputStream().use { stripes.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        settings.click("Выбрать своё изображение")
        // Answers the image picker that the settings screen started, returning the striped PNG as
        // a file uri.
        shadowOf(settings).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image))) }
        // The spread of the red channel along the row: about 255 for sharp stripes, and small once
        // they are blurred.
        fun contrast(row: IntArray) = row.maxOf { Color.red(it) } - row.minOf { Color.red(it) }
        val sharp = drawnRow()
        // Half brightness should bring white down to a red value of 100 to 150.
        AppSettings.prefs(app).edit().putInt("brightness", 50).commit()
        val dimmed = drawnRow()
        // Brightness is set back to full, so the blurred row is not also dimmed.
        AppSettings.prefs(app).edit().putInt("brightness", 100).putInt("blur", 30).commit()
        val blurred = drawnRow()
        assertTrue(contrast(sharp) > 200)
        assertTrue(dimmed.maxOf { Color.red(it) } in 100..150)
        assertTrue(contrast(blurred) < 100)
    }

    @Test fun swipeFromTheLeftClosesTheChatButNotOverAVideoNote() {
        server.stub.postFiles(chatId, server.stub.userId("bob")!!, "video_note", listOf(ByteArray(64)))
        val chat = openChat()
        // Waits until the video note's tagged view is shown with a real width.
        server.until { all(chat.window.decorView).any { it.getTag(R.id.swipe_back_exclusion) == true && it.isShown && it.width > 0 } }
        fun swipe(x: Float, y: Float) {
            val down = SystemClock.uptimeMillis()
            // One gesture starting at x: down, moves of 40 px and 200 px to the right, and up at
            // 200 px, all on row y with a shared down time. A second of looper time then lets the
            // close run.
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
                .forEach { (action, dx) -> chat.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, action, x + dx, y, 0)) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The note's own touch handling also keeps its parents from intercepting; without it the tag alone must hold.
        val note = all(chat.window.decorView).first { it.getTag(R.id.swipe_back_exclusion) == true }.apply { setOnTouchListener(null) }
        val at = IntArray(2).also(note::getLocationOnScreen)
        // A swipe starting 5 px inside the note's left edge must not close the chat.
        swipe(at[0] + 5f, at[1] + note.height / 2f)
        assertFalse(chat.isFinishing)
        // A swipe starting 5 px from the screen edge, a fifth of the way down, must close it.
        swipe(5f, chat.window.decorView.height / 5f)
        assertTrue(chat.isFinishing)
    }
}
