package com.ralvevan.messenger

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// Native graphics make Bitmap.compress write a real JPEG. Needs the "com.ralvevan.messenger.files" FileProvider.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarEditorActivityTest {
    @Test fun doneReturnsTheCroppedSquareJpeg() {
        val app = RuntimeEnvironment.getApplication()
        val source = File(app.cacheDir, "source.jpg").apply { outputStream().use { Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val editor = screen(AvatarEditorActivity::class.java) { data = Uri.fromFile(source) }
        val done = editor.root.withText("Готово").single()
        // The photo is decoded on a worker thread, then fitted after layout on the main thread.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        done.performClick()
        val result = shadowOf(editor)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val uri = result.resultIntent.data!!
        assertEquals("com.ralvevan.messenger.files", uri.authority)
        val jpeg = File(app.cacheDir, uri.lastPathSegment!!).readBytes()
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(1024, 1024), listOf(bitmap.width, bitmap.height))
        // A corner lies outside the crop circle: it is not dimmed because the overlay is hidden for the export.
        val corner = bitmap.getPixel(8, 8)
        assertEquals(listOf(true, true), listOf(Color.red(corner) > 230, Color.green(corner) < 25))
    }

    private fun open(name: String, bytes: ByteArray): AvatarEditorActivity {
        val source = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }
        return screen(AvatarEditorActivity::class.java) { data = Uri.fromFile(source) }.also { repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    }

    @Test fun aFileThatIsNotAPhotoClosesTheEditorWithTheReason() {
        val editor = open("notes.txt", "не фото".toByteArray())
        assertEquals(listOf(true, "Не удалось прочитать фото"), listOf(editor.isFinishing, ShadowToast.getTextOfLatestToast()))
    }

    // 294 px scaled to fill 330 px comes out a hair short of 330 in float arithmetic.
    @Test fun aPhotoWhoseFitRoundsShortIsCropped() {
        val editor = open("square.jpg", ByteArrayOutputStream().also { Bitmap.createBitmap(294, 294, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        editor.root.withText("Готово").single().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
    }
}
