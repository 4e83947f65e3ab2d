/*
 * Tests the QR scanner by placing images in front of a camera whose frame is read from the
 * `ralvevan.camera.frame` system property. The images are zxing-made codes or the drawn contact
 * card. Before each test the camera permission is granted and alice signs in. Each scan leads to a
 * dialog, a toast or a ProfileActivity start. Helpers wait for a new dialog by identity and read
 * the opened profile's `user` extra.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScannerActivityTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun camera() { shadowOf(app).grantPermissions(Manifest.permission.CAMERA); server.signIn("alice") }
    /**
     * The frame property is global to the JVM, so clearing it stops the next test from scanning a
     * leftover image.
     */
    @After fun noFrames() { System.clearProperty("ralvevan.camera.frame") }

    /** Puts [image] before the camera; a frame taken before that has been handled when this returns. */
    private fun show(image: File) { System.setProperty("ralvevan.camera.frame", image.path); Thread.sleep(300) }

    /** A QR code of [text] made with zxing, black on white. */
    private fun code(text: String): File {
        // Encodes into a 240×240 bit matrix. bits[x, y] is true for a dark module.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(bits.width, bits.height, BufferedImage.TYPE_INT_RGB)
        // Dark modules become black (0) and light ones white (0xFFFFFF), a plain RGB image with no
        // alpha.
        for (x in 0 until bits.width) for (y in 0 until bits.height) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("code", ".png").also { ImageIO.write(image, "png", it) }
    }

    private fun scanner() = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()

    /** The next dialog the scanner shows, after [previous]. */
    private fun dialog(previous: Dialog? = null): AlertDialog {
        // The wait needs a showing dialog that is a different object from [previous]. An older
        // dialog that is still showing does not count.
        server.until { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    /**
     * Reads the text from the dialog's standard message view and throws if the dialog has none.
     */
    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Waits for the scanner to finish, checks that it started ProfileActivity, and returns the
     * user JSON passed in that Intent.
     */
    private fun opened(scanner: QrScannerActivity): JSONObject {
        server.until { scanner.isFinishing }
        val next = shadowOf(scanner).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        return JSONObject(next.getStringExtra("user")!!)
    }

    @Test fun contactsCardOpensTheirProfile() {
        // Bob is added as a contact first, and the server's response is the user JSON the card
        // screen draws.
        val bob = JSONObject(Api.request("/contacts/${server.stub.userId("bob")}", "POST"))
        // The card as ContactQrActivity draws it, on the screen of the phone being scanned.
        val qr = Robolectric.buildActivity(ContactQrActivity::class.java, Intent(app, ContactQrActivity::class.java).putExtra("user", bob.toString())).setup().get()
        // The card is the second child of the first view under the content root. Only that view is
        // drawn, at its laid-out size.
        val card = (qr.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
        val bitmap = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.ARGB_8888).also { card.draw(Canvas(it)) }
        show(File.createTempFile("card", ".png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        val scanner = scanner()
        val found = dialog()
        assertEquals("@bob", found.message)
        found.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Открыть профиль", text) }.performClick()
        assertEquals("bob", opened(scanner).getString("username"))
    }

    @Test fun strangersLinkAddsThemAndOpensTheirProfile() {
        val carol = server.stub.addUser("carol", "carol-secret-3", "Carol")
        show(code("https://app.messenger.example/contact/carol"))
        val scanner = scanner()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Добавить в контакты", text) }.performClick()
        // The opened profile must already mark carol as a contact, so the add has finished before
        // the screen opens.
        assertTrue(opened(scanner).getBoolean("is_contact"))
        assertEquals("Контакт добавлен", ShadowToast.getTextOfLatestToast())
        assertEquals(carol, JSONArray(Api.request("/contacts")).getJSONObject(0).getString("id"))
    }

    @Test fun usernameIsTheLastPartWithoutAtOrQueryOtherCodesAndMyOwnOnlyToast() {
        server.stub.addUser("carol", "carol-secret-3", "Carol")
        show(code("@bob"))
        scanner()
        var asked = dialog()
        assertEquals("@bob", asked.message)
        // The next code is placed before the dialog is dismissed. Scanning after the dismissal
        // then reads this code, and the new dialog shows "@carol" with the query part removed.
        show(code("carol?from=qr"))
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        asked = dialog(asked)
        assertEquals("@carol", asked.message)
        // A code that is not a contact code gives a toast, not a dialog.
        show(code("WIFI:S:home;T:WPA;P:secret;;"))
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        server.until { ShadowToast.showedToast("Это не QR-код контакта Ralvevan") }
        show(code("https://app.messenger.example/contact/alice"))
        // Scanning your own contact link gives a toast only.
        server.until { ShadowToast.showedToast("Это ваш собственный QR-код") }
    }

    @Test fun backWhileTheContactIsLookedUpShowsNoDialog() {
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup()
        // The request count is saved so the test can wait for the lookup that this scan starts.
        val asked = server.stub.server.requestCount
        show(code("@bob"))
        scanner.get().onBackPressedDispatcher.onBackPressed()
        scanner.pause().stop().destroy()
        server.until { server.stub.server.requestCount > asked }
        // The wait lets the lookup's response and any posted main-thread work run before the
        // check.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        // A lookup that finishes after back was pressed and the screen was destroyed must not
        // leave a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }
}
