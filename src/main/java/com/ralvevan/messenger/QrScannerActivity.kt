/*
 * Scans a contact QR code with the back camera and turns it into an opened or newly added contact
 * profile. CameraX frames go to an analyzer on a single background executor, which decodes QR text
 * with ZXing and hands the first hit to the UI thread. The shared flag `handled` lets only one
 * result through at a time. `resolve`, `confirm` and `add` run in that order, and any failed or
 * declined step clears the flag so scanning resumes. A success ends in `open`, which launches the
 * profile screen and closes this one.
 */
package com.ralvevan.messenger

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.net.URLEncoder
import java.util.EnumMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class QrScannerActivity : AppCompatActivity() {
  private lateinit var preview: PreviewView
  /**
   * One thread runs every frame analysis, so the single `MultiFormatReader` is never used
   * concurrently; `onDestroy` shuts it down.
   */
  private val cameraExecutor = Executors.newSingleThreadExecutor()
  /**
   * Set by the analyzer through `compareAndSet` when a code is decoded, and cleared on every
   * rejection, failure, cancel or "Отмена" path. While it is set, incoming frames are closed
   * without decoding.
   */
  private val handled = AtomicBoolean(false)
  /**
   * Registered as a field initializer so the launcher exists before the activity is started, which
   * the result API requires. A denied permission shows a toast and closes the screen.
   */
  private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
    if (ok) startCamera() else {
      Toast.makeText(this, "Для сканирования нужен доступ к камере", Toast.LENGTH_LONG).show()
      finish()
    }
  }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    telegramWindow()
    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
    preview = PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    root.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    root.addView(TextView(this).apply {
      text = "‹"
      textSize = 40f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      background = rounded(0x66000000, 999f)
      setOnClickListener { finish() }
    }, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.TOP or Gravity.START).apply { 
      leftMargin = dp(14)
      // Offsets the back button below the top system inset so it is not hidden under the status
      // bar.
      topMargin = topSystemInset() + dp(12)
    })
    root.addView(TextView(this).apply {
      text = "Наведите камеру на QR-код контакта"
      textSize = 16f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      background = rounded(0x99071322.toInt(), dp(18).toFloat())
      setPadding(dp(18), dp(11), dp(18), dp(11))
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
      bottomMargin = bottomSystemInset() + dp(36)
    })
    root.addView(View(this).apply {
      background = rounded(Color.TRANSPARENT, dp(28).toFloat(), 0xFF46B9FF.toInt(), dp(3))
    }, FrameLayout.LayoutParams(dp(252), dp(252), Gravity.CENTER))
    setContentView(root)
    // Starts the camera directly if permission was already granted; otherwise the launcher's
    // callback starts it later.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
    else permission.launch(Manifest.permission.CAMERA)
  }

  private fun startCamera() {
    val providerFuture = ProcessCameraProvider.getInstance(this)
    // The listener runs on the main executor, so binding to this activity's lifecycle happens on
    // the UI thread.
    providerFuture.addListener({
      val provider = providerFuture.get()
      val useCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
      // Keep-only-latest drops frames that arrive while one is being decoded, so slow decoding
      // does not build a backlog.
      val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
      val reader = MultiFormatReader()
      reader.setHints(EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
        put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
        put(DecodeHintType.TRY_HARDER, true)
      })
      analysis.setAnalyzer(cameraExecutor) { image ->
        try {
          if (handled.get()) return@setAnalyzer
          val plane = image.planes.firstOrNull() ?: return@setAnalyzer
          // Only tightly packed luminance data is read. `rowStride` is used as the data width and
          // the crop is `image.width`, so row padding is skipped.
          if (plane.pixelStride != 1) return@setAnalyzer
          plane.buffer.rewind(); val bytes = ByteArray(plane.buffer.remaining()); plane.buffer.get(bytes)
          var source: LuminanceSource = PlanarYUVLuminanceSource(
            bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
          // Try each of the four orientations
          repeat(4) {
            val decoded = runCatching {
              reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            }.getOrNull()
            // Resets the reader's decode state between attempts, because `decodeWithState` reuses
            // the hints set above.
            reader.reset()
            if (!decoded.isNullOrBlank() && handled.compareAndSet(false, true)) {
              runOnUiThread { resolve(decoded) }
              return@setAnalyzer
            }
            if (source.isRotateSupported) source = source.rotateCounterClockwise()
          }
        } finally {
          // Closing every frame, including frames skipped by early returns, lets CameraX deliver
          // the next one.
          image.close()
        }
      }
      // Unbinding first keeps a repeated `startCamera` call from binding the use cases twice.
      provider.unbindAll()
      provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, useCase, analysis)
    }, ContextCompat.getMainExecutor(this))
  }

  private fun resolve(raw: String) {
    val username = raw.trim().substringAfterLast('/').removePrefix("@")
      .substringBefore('?')
    if (!Regex("[A-Za-z0-9._-]{1,64}").matches(username)) {
      handled.set(false)
      Toast.makeText(this, "Это не QR-код контакта Ralvevan", Toast.LENGTH_LONG).show()
      return
    }
    thread {
      runCatching {
        // `first` throws when no result's username matches exactly (ignoring case). That lands in
        // `onFailure` alongside network errors and shows the same "not found" toast.
        val array = JSONArray(Api.request("/users/search?q=${URLEncoder.encode(username, "UTF-8")}"))
        (0 until array.length()).map { array.getJSONObject(it) }
          .first { it.optString("username").equals(username, true) }
      }.onSuccess { user -> runOnUiThread { if (!isFinishing && !isDestroyed) confirm(user) } }
       .onFailure { runOnUiThread {
         handled.set(false)
         Toast.makeText(this, "Контакт @$username не найден", Toast.LENGTH_LONG).show()
       } }
    }
  }

  private fun confirm(user: JSONObject) {
    // Scanning your own code clears the flag and returns, so no dialog is shown.
    if (user.optString("id") == Api.user()?.optString("id")) {
      handled.set(false)
      Toast.makeText(this, "Это ваш собственный QR-код", Toast.LENGTH_SHORT).show()
      return
    }
    val isContact = user.optBoolean("is_contact")
    AlertDialog.Builder(this)
      .setTitle(user.optString("display_name"))
      .setMessage("@${user.optString("username")}")
      .setNegativeButton("Отмена") { _, _ -> handled.set(false) }
      .setPositiveButton(if (isContact) "Открыть профиль" else "Добавить в контакты") { _, _ ->
        if (isContact) open(user) else add(user)
      }
      .setOnCancelListener { handled.set(false) }.show()
  }

  private fun add(user: JSONObject) = thread {
    runCatching { Api.request("/contacts/${user.getString("id")}", "POST") }
      .onSuccess { user.put("is_contact", true); runOnUiThread {
        Toast.makeText(this, "Контакт добавлен", Toast.LENGTH_SHORT).show(); open(user)
      } }
      .onFailure { error -> runOnUiThread {
        handled.set(false)
        Toast.makeText(this, error.message ?: "Не удалось добавить контакт", Toast.LENGTH_LONG).show()
      } }
  }

  private fun open(user: JSONObject) {
    // Passes the user to the profile screen as a JSON string extra, then finishes so the scanner
    // leaves the back stack.
    startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", user.toString()))
    finish()
  }

  override fun onDestroy() {
    // Interrupts any decoding in progress and stops the analyzer thread.
    cameraExecutor.shutdownNow()
    super.onDestroy()
  }
}
