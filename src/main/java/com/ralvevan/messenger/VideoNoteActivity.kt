/*
 * Records a video note as one or more MP4 segments shown in a round preview, then returns the
 * final file to the caller. Tapping the record button starts a segment. Flipping the camera
 * mid-recording stops the current segment, rebinds CameraX to the other lens and starts a new
 * segment. A stop tap ends the last segment, and the kept segments are then joined on a background
 * thread. The flags switching and finishing are set before recording.stop(), so finishSegment can
 * tell which of these paths a Finalize event belongs to.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.Surface
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.concurrent.thread

class VideoNoteActivity : AppCompatActivity() {
    private lateinit var preview: PreviewView
    private lateinit var capture: VideoCapture<Recorder>
    private lateinit var recordButton: TextView
    private lateinit var flipButton: ImageView
    private var recording: Recording? = null
    /**
     * Files of finalized, non-empty segments in recording order; they are returned or merged once
     * the note is finished.
     */
    private val segments = mutableListOf<File>()
    /**
     * File the active recording writes to; finishSegment reads it on Finalize and either keeps it
     * or deletes it.
     */
    private var currentFile: File? = null
    private var provider: ProcessCameraProvider? = null
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * True from a mid-recording flip until the next segment starts; it blocks a start tap and a
     * second flip meanwhile.
     */
    private var switching = false
    /**
     * Set when the user stops or the activity is destroyed, so the pending Finalize leads to
     * finishRecording instead of a new segment.
     */
    private var finishing = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        telegramWindow()
        val root = FrameLayout(this).apply { setBackgroundColor(-15722464) }
        preview = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            background = rounded(Color.BLACK, 999f)
            // With the BACKGROUND outline provider, clipToOutline clips the square preview to the
            // shape of its background.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            isClickable = true
            contentDescription = "Переключить камеру"
            setOnClickListener { switchCamera() }
        }
        root.addView(preview, FrameLayout.LayoutParams(dp(340), dp(340), Gravity.CENTER))
        flipButton = ImageView(this).apply {
            setImageResource(R.drawable.ic_camera_flip)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = rounded(-1728053248, 999f)
            contentDescription = "Переключить камеру"
            setOnClickListener { switchCamera() }
        }
        root.addView(
            flipButton,
            FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER).apply {
                // FrameLayout adds these margins to the centred position, moving the button right
                // and down from the middle.
                leftMargin = dp(260)
                topMargin = dp(248)
            }
        )
        recordButton = TextView(this).apply {
            text = "●"
            textSize = 48f
            gravity = Gravity.CENTER
            setTextColor(0xffff4d55.toInt())
            background = rounded(Color.WHITE, 999f)
            setOnClickListener {
                // A tap while idle starts recording. Any tap while a recording exists marks
                // finishing and stops it, so the coming Finalize ends the whole note.
                if (recording == null && !switching) startRecordingSegment() else {
                    finishing = true
                    recording?.stop()
                }
            }
        }
        root.addView(recordButton, FrameLayout.LayoutParams(dp(78), dp(78), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(32) + bottomSystemInset() })
        setContentView(root)
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread. Until it runs, provider is null, so bindCamera and
        // switchCamera return early.
        future.addListener({
            provider = future.get()
            bindCamera(start = false)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun selector() = CameraSelector.Builder().requireLensFacing(lensFacing).build()

    private fun bindCamera(start: Boolean) {
        val provider = provider ?: return
        // A fresh Preview and VideoCapture are built on every bind, so capture always refers to
        // the use case bound to the current lens.
        val previewUseCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
        capture = VideoCapture.withOutput(
            Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build()
        )
        // The 1:1 viewport crops both the preview and the recording to a square. Rotation falls
        // back to ROTATION_0 while the preview has no display.
        val viewPort = ViewPort.Builder(Rational(1, 1), this.preview.display?.rotation ?: Surface.ROTATION_0)
            .setScaleType(ViewPort.FILL_CENTER)
            .build()
        val group = UseCaseGroup.Builder()
            .addUseCase(previewUseCase)
            .addUseCase(capture)
            .setViewPort(viewPort)
            .build()
        // Unbinding first leaves only this group bound, which is how a lens change takes effect.
        provider.unbindAll()
        provider.bindToLifecycle(this, selector(), group)
        // start=true is passed only after a mid-recording flip, to continue with the next segment.
        if (start) startRecordingSegment()
    }

    private fun startRecordingSegment() {
        // Without microphone permission the method returns without recording, so no segment is
        // made and the button keeps showing ●.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        // The segment count in the name keeps segments apart, e.g. a name ending in -2.mp4 is the
        // third segment.
        val file = File(cacheDir, "video-note-${System.currentTimeMillis()}-${segments.size}.mp4")
        currentFile = file
        recording = capture.output.prepareRecording(
            this,
            FileOutputOptions.Builder(file).build()
        ).withAudioEnabled().start(ContextCompat.getMainExecutor(this)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    // Shows the stop glyph and re-enables the flip button that switchCamera
                    // disabled.
                    recordButton.text = "■"
                    flipButton.isEnabled = true
                    // If a stop was requested before this segment started, it is ended at once.
                    if (finishing) recording?.stop()
                }
                is VideoRecordEvent.Finalize -> finishSegment(event)
            }
        }
    }

    private fun switchCamera() {
        val provider = provider ?: return
        val next = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            CameraSelector.LENS_FACING_BACK
        } else {
            CameraSelector.LENS_FACING_FRONT
        }
        // This is checked before any state changes, so a missing lens only shows a toast.
        if (!provider.hasCamera(CameraSelector.Builder().requireLensFacing(next).build())) {
            Toast.makeText(this, "Вторая камера недоступна", Toast.LENGTH_SHORT).show()
            return
        }
        // When idle, the lens changes at once. When recording, the code only sets switching and
        // stops the segment; finishSegment then toggles lensFacing and starts the next segment.
        if (recording == null) {
            lensFacing = next
            bindCamera(start = false)
        } else if (!switching && !finishing) {
            switching = true
            flipButton.isEnabled = false
            recording?.stop()
        }
    }

    private fun finishSegment(event: VideoRecordEvent.Finalize) {
        recording = null
        val file = currentFile
        // A segment is kept only if it finalized without error and has bytes. Otherwise its file
        // is deleted, so it never reaches the merge.
        if (!event.hasError() && file != null && file.length() > 0L) segments += file
        else file?.delete()
        // Flip path: the code toggles the lens, rebinds with start=true and returns before the
        // camera is unbound.
        if (switching && !finishing) {
            switching = false
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            bindCamera(start = true)
            return
        }
        // A stop tapped while a switch was pending ends the switch too.
        switching = false
        // Any Finalize that is not part of a flip releases the camera.
        provider?.unbindAll()
        // If the user did not stop, or no segment was kept, the UI returns to idle and finishing
        // is cleared so the next tap starts again.
        if (!finishing || segments.isEmpty()) {
            recordButton.text = "●"
            flipButton.isEnabled = true
            finishing = false
            return
        }
        finishRecording()

    }

    private fun finishRecording() {
        recordButton.isEnabled = false
        flipButton.isEnabled = false
        // The snapshot gives the worker thread a fixed list, while segments itself is only touched
        // on the UI thread.
        val parts = segments.toList()
        thread {
            val result = runCatching {
                // A single segment is used as is. Two or more go to Mp4SegmentMerger.merge with a
                // new joined file, and any exception lands in onFailure.
                if (parts.size == 1) parts.first()
                else Mp4SegmentMerger.merge(
                    parts,
                    File(cacheDir, "video-note-joined-${System.currentTimeMillis()}.mp4")
                )
            }
            result.onSuccess { output ->
                parts.filter { it != output }.forEach { it.delete() }
                runOnUiThread {
                    // The caller receives a file Uri as the result Intent's data.
                    setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(output)))
                    finish()
                }
            }.onFailure { failure ->
                parts.forEach { it.delete() }
                runOnUiThread {
                    Toast.makeText(this, failure.message ?: "Не удалось сохранить видеокружок", Toast.LENGTH_LONG).show()
                    recordButton.text = "●"
                    recordButton.isEnabled = true
                    flipButton.isEnabled = true
                    segments.clear()
                    finishing = false
                    bindCamera(start = false)
                }
            }
        }
    }

    override fun onDestroy() {
        // Marking finishing sends the Finalize from this stop() to finishRecording when segments
        // exist, instead of resetting to idle.
        if (!isFinishing) finishing = true
        recording?.stop()
        super.onDestroy()
    }
}
