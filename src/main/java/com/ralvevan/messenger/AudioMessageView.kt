/*
 * Shows an audio attachment as a row with a round play button, a seek bar and a time label, and
 * plays it with a MediaPlayer. bind resolves the file through MediaCache on a worker thread, posts
 * the result back to the UI thread and hands it to prepare, which builds the player
 * asynchronously. toggle pauses, resumes or records a pending tap in playWhenReady. The prepared
 * listener picks that tap up. attachmentId and preparing are shared by every path: background and
 * listener callbacks check them so stale or overlapping work is dropped.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class AudioMessageView(context: Context) : LinearLayout(context) {
    /**
     * The button text is the playback state: ▶ for idle or paused, ❚❚ while playing, … while
     * waiting for the file or player.
     */
    private val play = TextView(context).apply { text = "▶"; textSize = 19f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); background = rounded(Palette.BLUE, 999f) }
    /**
     * Progress is in milliseconds; max stays 1 until the prepared listener sets it to the
     * duration.
     */
    private val seek = SeekBar(context).apply { max = 1; progress = 0; progressTintList = ColorStateList.valueOf(Palette.BLUE); thumbTintList = ColorStateList.valueOf(Palette.BLUE); progressBackgroundTintList = ColorStateList.valueOf(if (isDark(context)) 0xFF53616C.toInt() else 0xFFC6D0D6.toInt()); splitTrack = false; setPadding(dp(context, 9), 0, dp(context, 8), 0) }
    private val time = TextView(context).apply { text = "0:00"; textSize = 11.5f; setTextColor(Palette.secondary(context)); gravity = Gravity.START }
    private var player: MediaPlayer? = null
    /**
     * An empty value means nothing is bound; worker callbacks compare it with the id they captured
     * and do nothing on a mismatch.
     */
    private var attachmentId = ""
    private var loaded: File? = null
    private val handler = Handler(Looper.getMainLooper())
    private var playWhenReady = false
    /**
     * True from the start of a download until the player is prepared or fails, so taps in between
     * only set playWhenReady.
     */
    private var preparing = false
    private val progress = object : Runnable {
        override fun run() {
            val activePlayer = player ?: return
            seek.progress = activePlayer.currentPosition
            time.text = "${format(activePlayer.currentPosition)} / ${format(activePlayer.duration)}"
            // Re-posts itself every 120 ms only while playing; pause and completion also remove
            // it.
            if (activePlayer.isPlaying) handler.postDelayed(this, 120)
        }
    }

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = GONE; minimumWidth = dp(context, 220); setPadding(0, dp(context, 4), 0, dp(context, 2))
        addView(play, LayoutParams(dp(context, 44), dp(context, 44)).apply { marginEnd = dp(context, 7) })
        addView(LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_VERTICAL; addView(seek, LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 28))); addView(time, LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 17)).apply { marginStart = dp(context, 9) }) }, LayoutParams(0, dp(context, 48), 1f))
        play.setOnClickListener { toggle() }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only drags by the user seek, so the runnable's own progress updates cannot loop back
            // into seekTo.
            override fun onProgressChanged(s: SeekBar?, value: Int, fromUser: Boolean) { if (fromUser) { player?.seekTo(value); time.text = "${format(value)} / ${format(player?.duration ?: 0)}" } }
            override fun onStartTrackingTouch(s: SeekBar?) = Unit
            override fun onStopTrackingTouch(s: SeekBar?) = Unit
        })
    }

    fun bind(message: JSONObject) {
        val next = message.optString("attachment_id")
        // Rebinding the same id keeps the current playback and player untouched.
        if (next == attachmentId) return
        release(); attachmentId = next; seek.progress = 0; seek.max = 1; time.text = "0:00"; play.text = "▶"
        // optString yields the text null for a JSON null, which counts as no attachment.
        if (next.isBlank() || next == "null") return
        preparing = true
        // Download off the main thread; results are ignored if the view was rebound meanwhile.
        thread {
            // prepare(false) does not autoplay by itself; playback starts only if a tap after this
            // bind set playWhenReady.
            runCatching { MediaCache.fetch(context, next) }.onSuccess { file -> post { if (attachmentId == next) { loaded = file; prepare(false) } } }.onFailure { post { if (attachmentId == next) { preparing = false; time.text = "Ошибка загрузки"; play.text = "▶" } } }
        }
    }

    private fun toggle() {
        val activePlayer = player
        // Playing: pause and stop the progress updates.
        if (activePlayer?.isPlaying == true) { activePlayer.pause(); play.text = "▶"; handler.removeCallbacks(progress); return }
        // Prepared and paused: resume.
        if (activePlayer != null && !preparing) { activePlayer.start(); play.text = "❚❚"; handler.post(progress); return }
        // After a failed download a tap fetches the file again; bind skips the id it already
        // shows, so that is cleared first.
        if (loaded == null && !preparing) attachmentId.let { attachmentId = ""; bind(JSONObject().put("attachment_id", it)) }
        // With no player yet, or one still preparing, the tap is remembered and prepare or the
        // prepared listener picks it up once the file and player are ready.
        playWhenReady = true; play.text = "…"; if (!preparing) prepare(true)
    }

    private fun prepare(startWhenReady: Boolean) {
        val file = loaded ?: return
        if (player != null) return
        preparing = true
        playWhenReady = playWhenReady || startWhenReady
        player = MediaPlayer().apply {
            setDataSource(file.absolutePath)
            setOnPreparedListener { ready -> preparing = false; seek.max = ready.duration.coerceAtLeast(1); time.text = "0:00 / ${format(ready.duration)}"; play.text = "▶"; if (playWhenReady) { playWhenReady = false; ready.start(); play.text = "❚❚"; handler.post(progress) } }
            setOnCompletionListener { finished -> finished.seekTo(0); seek.progress = 0; time.text = "0:00 / ${format(finished.duration)}"; play.text = "▶"; handler.removeCallbacks(progress) }
            // Returning true marks the error handled so the completion listener is not also
            // called. Because loaded is kept, the next tap finds no player and builds a new one
            // through prepare(true).
            setOnErrorListener { _, _, _ -> preparing = false; play.text = "▶"; time.text = "Не удалось воспроизвести"; releasePlayer(); true }
            prepareAsync()
        }
    }
    /**
     * Clearing attachmentId drops results from any download still running and makes the next bind
     * count as new.
     */
    fun release() { attachmentId = ""; loaded = null; preparing = false; playWhenReady = false; handler.removeCallbacks(progress); releasePlayer() }
    /**
     * stop can throw in some player states; wrapping it still lets release run.
     */
    private fun releasePlayer() { player?.let { runCatching { it.stop() }; it.release() }; player = null }
    /**
     * Example: 75500 ms gives 75 s, shown as 1:15; negative values show as 0:00.
     */
    private fun format(value: Int) = (value.coerceAtLeast(0) / 1000).let { "%d:%02d".format(it / 60, it % 60) }
    override fun onDetachedFromWindow() { release(); super.onDetachedFromWindow() }
}
