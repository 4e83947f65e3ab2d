/*
 * ContactQrActivity is opened with a user extra, and the test checks that the card shows the
 * display name and the @username. The card is then drawn to a bitmap and decoded with ZXing's QR
 * reader, which must yield the contact link built from the username.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactQrActivityTest {
    @Test fun cardShowsUserAndItsCodeReadsBackTheContactLink() {
        val user = JSONObject().put("id", "u2").put("display_name", "Алиса").put("username", "alice")
        val activity = Robolectric.buildActivity(ContactQrActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ContactQrActivity::class.java).putExtra("user", user.toString())).setup().get()
        // The card is the second child of the layout's root view.
        val card = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ViewGroup).getChildAt(1) as ViewGroup }
        val texts = (0 until card.childCount).mapNotNull { (card.getChildAt(it) as? TextView)?.text?.toString() }
        assertEquals(listOf("Алиса", "@alice"), texts)
        // The card must be laid out, or the bitmap below could not be created.
        assertTrue(card.width > 0 && card.height > 0)
        val bitmap = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888).also { card.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // ZXing reads the ARGB pixels as luminance and binarizes them before decoding.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("https://app.messenger.example/contact/alice", text)
    }
}
