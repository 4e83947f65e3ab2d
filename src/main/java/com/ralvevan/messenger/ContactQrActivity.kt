/*
 * Shows a user's contact card over the brand gradient: avatar, name, @username and a QR code of
 * the contact link, with a back arrow at the top left. onCreate reads the "user" extra and closes
 * at once when it has no usable username. Otherwise it builds the whole view tree in code and gets
 * the code image from qrBitmap. qrBitmap has the ZXing writer fill a bit matrix and paints it into
 * an ARGB bitmap, dark for set modules and white for the rest.
 */
package com.ralvevan.messenger

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.json.JSONObject

/**
 * The QR card of a user (extra "user": JSON of me or of a contact, from ProfileActivity). The code holds the
 * contact link that ProfileActivity.shareContact shares; QrScannerActivity reads the username back from it.
 */
class ContactQrActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        telegramWindow()
        // A missing or malformed extra becomes null here rather than throwing, and that null then
        // ends the activity on the next line.
        val user = runCatching { JSONObject(intent.getStringExtra("user").orEmpty()) }.getOrNull()
        // The link is built from the username alone, so without one there is nothing to show.
        val username = user?.optString("username")?.takeIf { it.isNotBlank() && it != "null" } ?: return finish()
        // Blank or the literal "null", which optString returns for a JSON null, falls back to the
        // username so the card always has a title.
        val name = user.optString("display_name").takeIf { it.isNotBlank() && it != "null" } ?: username
        val root = FrameLayout(this).apply { background = brandGradient() }
        root.addView(TextView(this).apply {
            text = "‹"
            textSize = 40f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP or Gravity.START).apply {
            leftMargin = dp(14)
            // The arrow is pushed down by topSystemInset() plus 12 dp, so it stays clear of the
            // top inset.
            topMargin = topSystemInset() + dp(12)
        })
        val card = vertical().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.qr_card_background_ralvevan_v1)
            setPadding(dp(20), dp(22), dp(20), dp(22))
            elevation = dp(8).toFloat()
        }
        card.addView(AvatarView(this).apply { bind(name, user.optString("avatar_url")) }, LinearLayout.LayoutParams(dp(72), dp(72)))
        card.addView(TextView(this).apply {
            text = name
            textSize = 21f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(0xff222222.toInt())
            setPadding(0, dp(10), 0, 0)
        })
        card.addView(TextView(this).apply {
            text = "@$username"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Palette.BLUE)
        })
        // The centre mark covers a few modules in the middle; level H error correction restores them.
        val code = FrameLayout(this)
        code.addView(ImageView(this).apply { setImageBitmap(qrBitmap("https://app.messenger.example/contact/$username")) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        code.addView(ImageView(this).apply { setImageResource(R.drawable.qr_center_mark_ralvevan_v1) }, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.CENTER))
        card.addView(code, LinearLayout.LayoutParams(dp(220), dp(220)).apply { topMargin = dp(16) })
        root.addView(card, FrameLayout.LayoutParams(dp(280), WRAP_CONTENT, Gravity.CENTER))
        setContentView(root)
    }

    private fun qrBitmap(text: String): Bitmap {
        // MARGIN 1 keeps only a one-module quiet zone around the code, leaving more of the 220 dp
        // frame for the modules.
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1)
        // Asking for 512 by 512 makes ZXing scale the modules up to about that size, so the bitmap
        // stays sharp when the ImageView fits it into 220 dp.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, hints)
        // Pixels are laid out row by row: with a width of 512, index 1025 maps to x 1 and y 2.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0xff0b1d3c.toInt() else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
