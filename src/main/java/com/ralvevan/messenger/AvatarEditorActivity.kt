/*
 * Lets the user pan and pinch-zoom a photo inside a fixed square preview, then exports what the
 * preview shows as a square JPEG. onCreate builds the views and runs decode on a background
 * thread, using the Uri from the launching intent's data. Once the preview has been laid out,
 * fitImage sets a cover scale. Drag and pinch gestures update the shared scale and offset fields,
 * and every change goes through applyMatrix, which clamps the offsets and writes the image matrix.
 * exportAvatar draws the preview without the crop overlay, scales it to 1024 px, saves it to the
 * cache directory and returns a FileProvider content Uri as the activity result.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

class AvatarEditorActivity : AppCompatActivity() {
    private lateinit var preview: FrameLayout
    private lateinit var image: ImageView
    private lateinit var overlay: View
    /**
     * Null until the background decode finishes; fitImage and applyMatrix return early while it is
     * null.
     */
    private var bitmap: Bitmap? = null
    /**
     * baseScale is the cover fit from fitImage; userScale is the pinch factor on top of it, kept
     * in [1, 6], so the image never shrinks below the cover fit.
     */
    private var baseScale = 1f
    private var userScale = 1f
    /**
     * Offsets are the scaled image's top-left corner in preview pixels; applyMatrix always clamps
     * them to 0 or below.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Last touch position, used to turn each ACTION_MOVE into a drag delta.
     */
    private var lastX = 0f
    private var lastY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow()
        // Without a data Uri the activity finishes, and onCreate returns before any view is built.
        val source = intent.data ?: finish().let { return }
        val root = vertical().apply { setBackgroundColor(0xFF101820.toInt()) }
        root.addView(topBar("Новый аватар", "‹", { finish() }))
        val square = FrameLayout(this)
        preview = FrameLayout(this).apply {
            clipChildren = true
            setBackgroundColor(Color.BLACK)
        }
        // With the MATRIX scale type, the imageMatrix set in applyMatrix is the only thing that
        // places the bitmap.
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.MATRIX }
        preview.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        overlay = CropOverlay(this)
        preview.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The preview is fixed at 330 dp square, so the export is square whatever the screen size.
        square.addView(preview, FrameLayout.LayoutParams(dp(330), dp(330), Gravity.CENTER))
        root.addView(square, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(TextView(this).apply {
            text = "Сведите пальцы для масштаба · перетащите фото"
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(0xFFB9C8D2.toInt())
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(8), dp(18), dp(16) + bottomSystemInset())
            addView(button("Отмена", false) { finish() }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(10) })
            addView(button("Готово", true) { exportAvatar() }, LinearLayout.LayoutParams(0, dp(52), 1f))
        })
        setContentView(root)
        bindGestures()
        thread {
            // A file that cannot be opened or decoded closes the editor with the reason.
            val decoded = runCatching { decode(source) }.getOrElse { error ->
                runOnUiThread { Toast.makeText(this, error.message ?: "Не удалось прочитать фото", Toast.LENGTH_LONG).show(); finish() }
                return@thread
            }
            runOnUiThread {
                bitmap = decoded
                image.setImageBitmap(decoded)
                // post defers fitImage until after layout, so the preview has a nonzero size by
                // the time its width check runs.
                preview.post { fitImage() }
            }
        }
    }

    private fun button(label: String, primary: Boolean, action: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 16f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = rounded(if (primary) Palette.BLUE else 0xFF324655.toInt(), dp(14).toFloat())
        setOnClickListener { action() }
    }

    private fun bindGestures() {
        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val old = userScale
                // The change in the detector's factor is amplified by 22%: a factor of 1.1 becomes
                // 1.122 before the [1, 6] clamp.
                userScale = (userScale * (1f + (detector.scaleFactor - 1f) * 1.22f)).coerceIn(1f, 6f)
                val ratio = userScale / old
                // Scaling the offset about the focus point keeps the pixel under the fingers in
                // place: with focusX 100, offsetX -50 and ratio 2, offsetX becomes 100 + (-150) *
                // 2 = -200.
                offsetX = detector.focusX + (offsetX - detector.focusX) * ratio
                offsetY = detector.focusY + (offsetY - detector.focusY) * ratio
                applyMatrix()
                return true
            }
        })
        preview.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            // The scale detector sees every event first, so isInProgress is current when the move
            // branch checks it.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
                MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) {
                    // Drag deltas are amplified by 8%: a 10 px finger move shifts the image 10.8
                    // px.
                    offsetX += (event.x - lastX) * 1.08f
                    offsetY += (event.y - lastY) * 1.08f
                    applyMatrix()
                    lastX = event.x
                    lastY = event.y
                }
            }
            // Returning true consumes ACTION_DOWN, so the rest of the gesture keeps coming to this
            // listener.
            true
        }
    }

    private fun fitImage() {
        val b = bitmap ?: return
        if (preview.width == 0 || preview.height == 0) return
        // The larger ratio makes both sides cover the preview: a 990x660 bitmap in a 330 px
        // preview gets max(0.333, 0.5) = 0.5 and becomes 495x330, and the next lines centre it
        // with offsetX = (330 - 495) / 2 = -82.5 and offsetY = 0.
        baseScale = maxOf(preview.width / b.width.toFloat(), preview.height / b.height.toFloat())
        userScale = 1f
        offsetX = (preview.width - b.width * baseScale) / 2f
        offsetY = (preview.height - b.height * baseScale) / 2f
        applyMatrix()
    }

    private fun applyMatrix() {
        val b = bitmap ?: return
        val scale = baseScale * userScale
        val width = b.width * scale
        val height = b.height * scale
        // For a scaled width of 660 in a 330 preview, offsetX stays in [-330, 0], so no empty edge
        // shows. Float rounding of the cover fit, or a touch before the first fit, can leave the
        // scaled size a little below the preview; the lower bound is then capped at 0.
        offsetX = offsetX.coerceIn(minOf(preview.width - width, 0f), 0f)
        offsetY = offsetY.coerceIn(minOf(preview.height - height, 0f), 0f)
        // The scale is applied first, then the translation, so bitmap pixel (x, y) lands at (x *
        // scale + offsetX, y * scale + offsetY).
        image.imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(offsetX, offsetY)
        }
    }

    private fun exportAvatar() {
        // The overlay is hidden only while the preview is drawn, so the crop frame stays out of
        // the exported pixels.
        overlay.visibility = View.INVISIBLE
        val output = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        preview.draw(Canvas(output))
        overlay.visibility = View.VISIBLE
        // The preview is square, so resampling to 1024x1024 with filtering does not distort the
        // image.
        val square = Bitmap.createScaledBitmap(output, 1024, 1024, true)
        // The timestamp gives each export its own file name.
        val file = File(cacheDir, "avatar-${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { square.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        // getUriForFile needs this authority to match a FileProvider configured for the app that
        // covers the cache directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        // The read-grant flag lets whoever receives the result open the content Uri.
        setResult(Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        finish()
    }

    private fun decode(uri: Uri): Bitmap {
        // The whole stream is read into memory once, so the same bytes serve both the bounds pass
        // and the pixel pass.
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Halve the sample size until both sides fit within 4096 px
        var sample = 1
        // Example: a 10000x6000 image needs sample 4, because 10000/1 and 10000/2 both exceed 4096
        // while 10000/4 = 2500 does not.
        while (bounds.outWidth / sample > 4096 || bounds.outHeight / sample > 4096) sample *= 2
        // inSampleSize divides each side by sample; a null result from unreadable data becomes an
        // exception, which onCreate turns into a toast and finish.
        val decoded = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: error("Не удалось прочитать фото")
        // EXIF is read from a fresh stream. Any failure falls back to ORIENTATION_NORMAL, meaning no rotation.
        val orientation = runCatching {
            contentResolver.openInputStream(uri)!!.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Only the three pure rotations are handled; every other orientation value, including the
        // mirrored ones, maps to 0 degrees.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return decoded
        // A 90 or 270 degree turn swaps the result's width and height, which the later cover fit
        // accounts for.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees) }, true)
    }
}
