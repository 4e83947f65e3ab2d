/*
 * Lets the user preview a recorded voice message or round video note, pick a start and end on a
 * range slider, and hand the chosen fragment back as the activity result. onCreate reads the path
 * and kind from the intent and measures the duration. It then builds either a round video bubble
 * or a waveform with a play button, followed by the slider and the buttons. Playback runs through
 * togglePlay, pause and seekTo against either LoopingVideoView or a lazily created MediaPlayer,
 * while the progress runnable polls the position and stops at the slider's end. Sending trims the
 * file on a background thread with MediaExtractor and MediaMuxer, then returns the file Uri and
 * kind.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.slider.RangeSlider

import java.io.File
import java.nio.ByteBuffer

import kotlin.concurrent.thread

class MediaComposerActivity : AppCompatActivity() {
    private lateinit var source: File
    private lateinit var kind: String
    private lateinit var play: TextView
    private lateinit var range: RangeSlider
    private var video: LoopingVideoView? = null
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Placeholder until onCreate measures the real duration in milliseconds.
     */
    private var durationMs = 1000L

    /**
     * Reposts itself every 80 ms while playing. Once the position reaches the slider's end thumb,
     * it pauses and rewinds to the start thumb. For example, with values [1.5, 4.0] the end is
     * 4000 ms, so at 4010 ms it pauses and seeks to 1500.
     */
    private val progress = object : Runnable {
        override fun run() {
            // Slider values are in seconds; the duration is the fallback if the slider holds no
            // second value.
            val end = range.values.getOrNull(1) ?: durationMs / 1000f
            // Only one of video and player is ever set, depending on kind; before the first play,
            // the position counts as 0.
            val current = video?.currentPositionMs() ?: player?.currentPosition ?: 0
            if (current >= end * 1_000) {
                pause()
                seekTo(((range.values.first()) * 1_000).toInt())
            }
            else handler.postDelayed(this, 80)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        telegramWindow()
        // Without a path the activity finishes at once, so every later use of source can assume it
        // is set.
        source = File(intent.getStringExtra("path") ?: return finish())
        kind = intent.getStringExtra("kind") ?: "audio"
        // Any failure (unreadable file, missing or non-numeric duration key) yields 1000 ms, and
        // the result is raised to at least 500 ms.
        durationMs = runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(source.absolutePath)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 1_000L
                } finally {
                    release()
                }
            }
        }.getOrDefault(1_000L).coerceAtLeast(500L)
        // Any kind other than "audio" gets the video-message title.
        val root = vertical(); root.addView(topBar(if (kind == "audio") "Голосовое сообщение" else "Видеосообщение", "‹", { finish() }))
        val stage = FrameLayout(this).apply { setBackgroundColor(Palette.chat(this@MediaComposerActivity)) }
        // Only "video_note" builds the video bubble; every other kind, including "audio", gets the
        // waveform and the play button.
        if (kind == "video_note") {
            // Round clipped bubble: a poster frame under the video, which fades in once it starts rendering
            val bubble = FrameLayout(this).apply {
                // The huge corner radius plus clipToOutline with the BACKGROUND outline clips the
                // children to a circle inside the 300dp square.
                background = rounded(Color.BLACK, 999f)
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                setOnClickListener { togglePlay() }
            }
            val poster = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.BLACK)
                // Uses the nearest sync frame at time 0 as the poster; if extraction fails, the
                // black background shows instead.
                runCatching {
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(source.absolutePath)
                            getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        } finally {
                            release()
                        }
                    }
                }.getOrNull()?.let { setImageBitmap(it) }
            }
            bubble.addView(poster, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val clip = LoopingVideoView(this).apply {
                alpha = 0f
                // The first-frame callback is posted to the view's thread and cross-fades the
                // video in and the poster out over 130 ms.
                bind(source, false, true, onFirstFrame = {
                    post {
                        animate().alpha(1f).setDuration(130).start()
                        poster.animate().alpha(0f).setDuration(130).start()
                    }
                })
                // Starts playback after layout and begins progress polling, unless the activity is
                // already finishing.
                post { if (!isFinishing) { setPaused(false); handler.post(progress) } }
            }
            video = clip
            bubble.addView(clip, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            stage.addView(bubble, FrameLayout.LayoutParams(dp(300), dp(300), Gravity.CENTER))
        }
        else stage.addView(
            WaveformView(this), FrameLayout.LayoutParams(MATCH_PARENT, dp(150), Gravity.CENTER).apply { leftMargin = dp(28); rightMargin = dp(28) }
        )
        play = TextView(this).apply {
            text = "▶"
            textSize = 30f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = rounded(Palette.BLUE, 999f)
            // A video note is toggled by tapping the bubble, so the play button is hidden for it.
            visibility = if (kind == "video_note") View.GONE else View.VISIBLE
            setOnClickListener { togglePlay() }
        }
        stage.addView(play, FrameLayout.LayoutParams(dp(62), dp(62), Gravity.CENTER))
        root.addView(stage, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val controls = vertical().apply {
            setPadding(dp(20), dp(12), dp(20), dp(16) + bottomSystemInset())
            setBackgroundColor(Palette.panel(this@MediaComposerActivity))
        }
        controls.addView(TextView(this).apply { text = "Выберите начало и конец"; textSize = 14f; setTextColor(Palette.secondary(this@MediaComposerActivity)); setPadding(0, 0, 0, dp(6)) })
        range = RangeSlider(this).apply {
            valueFrom = 0f
            // The slider works in seconds with a floor of 1 s, so a 500 ms clip still gets a 0–1
            // range. A 2750 ms clip gives valueTo 2.75.
            valueTo = (durationMs / 1_000f).coerceAtLeast(1f)
            values = listOf(0f, valueTo)
            stepSize = 0f
            // Only user drags react: playback pauses and jumps to the start thumb, whichever thumb
            // moved.
            addOnChangeListener { _, _, fromUser -> if (fromUser) { pause(); seekTo(((values.first()) * 1_000).toInt()) } }
        }
        controls.addView(range)
        val length = TextView(this).apply { text = "Длительность: ${format(durationMs)}"; textSize = 13f; gravity = Gravity.CENTER; setTextColor(Palette.secondary(this@MediaComposerActivity)) }
        controls.addView(length)
        // On any change, the duration label is replaced by the fragment length. For example,
        // values [1.2, 3.7] give 2500 ms, shown as "0:02".
        range.addOnChangeListener { _, _, _ -> length.text = "Фрагмент: ${format(((range.values[1] - range.values[0]) * 1_000).toLong())}" }
        controls.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
            addView(button("Отмена", false) { finish() }, LinearLayout.LayoutParams(0, dp(50), 1f).apply { marginEnd = dp(8) })
            addView(button("Отправить", true) { finishMedia() }, LinearLayout.LayoutParams(0, dp(50), 1f))
        })
        root.addView(controls)
        setContentView(root)
    }

    private fun button(label: String, primary: Boolean, click: () -> Unit) = TextView(this).apply {
        text = label; textSize = 16f; gravity = Gravity.CENTER; setTextColor(if (primary) Color.WHITE else Palette.BLUE)
        background = rounded(if (primary) Palette.BLUE else Color.TRANSPARENT, dp(12).toFloat(), Palette.BLUE, dp(1)); setOnClickListener { click() }
    }

    /**
     * Pauses if either source is playing. Otherwise it always starts from the start thumb, not
     * from where it last stopped. For audio, MediaPlayer is created and prepared on the first play
     * and reused until onDestroy.
     */
    private fun togglePlay() {
        if (video?.isPlaying == true || player?.isPlaying == true) pause()
        else {
            val position = ((range.values.first()) * 1_000).toInt()
            if (kind == "video_note") {
                video?.seekToMs(position)
                video?.setPaused(false)
            }
            else {
                if (player == null) player = MediaPlayer().apply {
                    setDataSource(source.absolutePath); prepare()
                }
                player?.seekTo(position)
                player?.start()
            }
            play.text = "❚❚"
            handler.post(progress)
        }
    }

    /**
     * Stops whichever source exists, restores the play glyph and cancels polling. It is shared by
     * the progress check, slider drags, the toggle and sending.
     */
    private fun pause() {
        video?.setPaused(true)
        player?.pause()
        play.text = "▶"
        handler.removeCallbacks(progress)
    }

    private fun seekTo(positionMs: Int) {
        if (kind == "video_note") video?.seekToMs(positionMs)
        else player?.seekTo(positionMs)
    }

    /**
     * Slider seconds become microseconds for the extractor, so 2.5 becomes 2_500_000.
     */
    private fun finishMedia() {
        pause()
        val start = (range.values[0] * 1_000_000).toLong()
        val end = (range.values[1] * 1_000_000).toLong()
        val spinner = ProgressBar(this)
        // The spinner overlays the whole layout. It is removed only on failure, because success
        // finishes the activity.
        addContentView(spinner, FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER))
        // Trimming runs off the main thread, and both outcomes are posted back with runOnUiThread.
        thread {
            // Thresholds in microseconds: for a 5000 ms clip, a start under 50_000 with an end
            // above 4_920_000 returns the source file itself.
            runCatching {
                // Selection covers almost the whole clip: send the original file untouched
                if (start < 50_000 && end > durationMs * 1_000 - 80_000) source
                else trim(source, start, end)
            }.onSuccess { file ->
                runOnUiThread {
                    // The caller receives the file Uri as data and the kind as an extra.
                    setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)).putExtra("kind", kind))
                    finish()
                }
            }.onFailure { error ->
                runOnUiThread {
                    (spinner.parent as? ViewGroup)?.removeView(spinner)
                    // Falls back to a generic message if the error has none; the screen stays open
                    // so the user can try again.
                    Toast.makeText(
                        this, error.message ?: "Не удалось обработать запись", Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // Copies the samples between startUs and endUs into a new MP4 without re-encoding
    private fun trim(input: File, startUs: Long, endUs: Long): File {
        val extractor = MediaExtractor()
        extractor.setDataSource(input.absolutePath)
        // Each output gets a name from the current time in milliseconds inside cacheDir.
        val output = File(cacheDir, "edited-${System.currentTimeMillis()}.mp4")
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val tracks = mutableMapOf<Int, Int>()
            // Every track is selected and mapped from extractor index to muxer index, since the
            // two numberings can differ; samples from all tracks are then read interleaved.
            for (i in 0 until extractor.trackCount) {
                extractor.selectTrack(i)
                tracks[i] = muxer.addTrack(extractor.getTrackFormat(i))
            }
            muxer.start()
            // Each sample must fit in this 1 MiB buffer.
            val buffer = ByteBuffer.allocate(1_048_576)
            val info = MediaCodec.BufferInfo()
            // Lands on the first sync sample at or after startUs, so the clip opens on a key frame
            // that needs no earlier one; reading then moves forward from there.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_NEXT_SYNC)
            while (true) {
                info.offset = 0
                info.size = extractor.readSampleData(buffer, 0)
                // Stops at end of data (negative size) or at the first sample, from any track,
                // whose time is past endUs.
                if (info.size < 0 || extractor.sampleTime > endUs) break
                // Samples read before startUs are skipped. Kept samples are shifted so output
                // starts at zero: with startUs 1_500_000, a sample at 1_520_000 is written at
                // 20_000.
                if (extractor.sampleTime >= startUs) {
                    info.presentationTimeUs = extractor.sampleTime - startUs
                    info.flags = 0
                    // Extractor sample flags are translated into the codec buffer flags that the
                    // muxer expects.
                    if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        info.flags = info.flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
                    }
                    if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                        info.flags = info.flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                    }
                    muxer.writeSampleData(tracks[extractor.sampleTrackIndex]!!, buffer, info)
                }
                extractor.advance()
            }
            // Finalizes the MP4 on success; the second stop in finally then fails and is
            // swallowed.
            muxer.stop()
        } catch (e: Throwable) {
            // The partial output is removed, and the error is rethrown so finishMedia's failure
            // branch shows it.
            output.delete()
            throw e
        } finally {
            // stop() throws if the muxer never started or has already stopped, so its failure must
            // not hide the original error or skip release().
            runCatching { muxer.stop() }
            muxer.release()
            extractor.release()
        }
        return output
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, so 83_400 gives "1:23".
     */
    private fun format(ms: Long) = "%d:%02d".format(ms / 60000, (ms / 1000) % 60)
    override fun onDestroy() {
        // Drops any pending progress posts before releasing both sources, so polling cannot touch
        // released players.
        handler.removeCallbacksAndMessages(null)
        video?.release()
        player?.release()
        super.onDestroy()
    }
}
