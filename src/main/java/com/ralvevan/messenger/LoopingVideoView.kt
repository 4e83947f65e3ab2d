/*
 * Ties one MediaPlayer to the view's Surface. bind releases the old player and saves the open call
 * as lastBind; the call runs at once if a surface exists, or else waits in pending for
 * onSurfaceTextureAvailable. Losing the surface releases the player but keeps lastBind and the
 * paused flag, and puts lastBind back in pending. The prepared flag gates every control call, and
 * the tick runnable reports progress while the player runs. crop sets the TextureView transform
 * from the video and view sizes.
 */
package com.ralvevan.messenger

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File

/**
 * Plays one local video file with MediaPlayer on a TextureView, centre-cropped to the view. A
 * bind made before the surface exists waits for it; a lost surface replays the last bind on the
 * next one.
 */
class LoopingVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * lastBind is the current bind's open call, kept so it can replay after the surface is lost;
     * pending is the open call waiting for a surface.
     */
    private var lastBind: (() -> Unit)? = null
    private var pending: (() -> Unit)? = null
    private var prepared = false
    /**
     * paused can be set before preparation ends, and onPrepared then leaves the player stopped.
     */
    private var paused = false
    private var firstFrameSent = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var onProgress: ((Float) -> Unit)? = null
    private var onFirstFrame: (() -> Unit)? = null

    // Reports the playback fraction every 50 ms while the player runs.
    private val tick = object : Runnable {
        override fun run() {
            val current = player ?: return
            // The tick stops posting itself once playback stops; onPrepared and setPaused(false)
            // post it again.
            if (!prepared || !current.isPlaying) return
            // For example, 1500 ms into a 6000 ms video reports 0.25.
            if (current.duration > 0) onProgress?.invoke(current.currentPosition.toFloat() / current.duration)
            postDelayed(this, 50)
        }
    }

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    /**
     * runCatching covers a player in a state where MediaPlayer.isPlaying throws.
     */
    val isPlaying: Boolean get() = prepared && !paused && runCatching { player?.isPlaying == true }.getOrDefault(false)

    fun bind(
        file: File,
        muted: Boolean,
        loop: Boolean = true,
        onCompletion: (() -> Unit)? = null,
        onProgress: ((Float) -> Unit)? = null,
        onFirstFrame: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) {
        // release also resets paused to false, so a new bind starts playing unless setPaused(true)
        // follows it.
        release()
        this.onProgress = onProgress
        this.onFirstFrame = onFirstFrame
        val start = { open(file, muted, loop, onCompletion, onError) }
        lastBind = start
        if (surface != null) start() else pending = start
    }

    fun play(path: String, muted: Boolean, loop: Boolean = true, onCompletion: (() -> Unit)? = null, onProgress: ((Float) -> Unit)? = null) =
        bind(File(path), muted, loop, onCompletion, onProgress)

    private fun open(file: File, muted: Boolean, loop: Boolean, onCompletion: (() -> Unit)?, onError: (() -> Unit)?) {
        val next = MediaPlayer()
        // The player is stored before its setup, so release on a failure frees this one.
        player = next
        runCatching {
            next.setSurface(surface)
            next.setDataSource(file.absolutePath)
            next.isLooping = loop
            if (muted) next.setVolume(0f, 0f)
            next.setOnVideoSizeChangedListener { _, width, height -> videoWidth = width; videoHeight = height; crop() }
            next.setOnPreparedListener {
                prepared = true
                // Removing the callback before posting keeps a single tick chain running.
                if (!paused) { it.start(); removeCallbacks(tick); post(tick) }
            }
            // A looping player never completes; a single play ends at the full ring.
            next.setOnCompletionListener {
                removeCallbacks(tick)
                this.onProgress?.invoke(1f)
                onCompletion?.invoke()
            }
            // Returning true marks the error as handled, so MediaPlayer does not then call the
            // completion listener.
            next.setOnErrorListener { _, _, _ -> release(); onError?.invoke(); true }
            next.prepareAsync()
        }.onFailure { release(); onError?.invoke() }
    }

    fun setPaused(value: Boolean) {
        paused = value
        val current = player ?: return
        if (!prepared) return
        runCatching {
            if (value) { current.pause(); removeCallbacks(tick) }
            else { current.start(); removeCallbacks(tick); post(tick) }
        }
    }

    fun isPaused(): Boolean = paused

    /** Returns true when the video is paused afterwards. */
    fun togglePaused(): Boolean {
        setPaused(!paused)
        return paused
    }

    fun seekToMs(value: Int) {
        val current = player ?: return
        if (prepared) runCatching { current.seekTo(value.coerceAtLeast(0)) }
    }

    fun seekToFraction(value: Float) {
        val current = player ?: return
        if (!prepared || current.duration <= 0) return
        val fraction = value.coerceIn(0f, 1f)
        seekToMs((current.duration * fraction).toInt())
        // Progress is reported at once, because no tick runs while the player is paused.
        onProgress?.invoke(fraction)
    }

    fun currentPositionMs(): Int = if (prepared) runCatching { player?.currentPosition ?: 0 }.getOrDefault(0) else 0

    /**
     * Clearing pending and lastBind means a surface that comes back later replays nothing.
     */
    fun release() {
        removeCallbacks(tick)
        player?.let { runCatching { it.release() } }
        player = null
        prepared = false
        paused = false
        firstFrameSent = false
        pending = null
        lastBind = null
    }

    // Scales the video up until it covers the view on both axes, keeping it centred.
    private fun crop() {
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return
        // A 1920x1080 video in a 1080x1080 view gives scale = max(0.5625, 1.0) = 1, and
        // setScale(1.78, 1.0). This stretches the content sideways, which the TextureView would
        // otherwise squeeze into the view, so the centre is cropped and the sides are cut off.
        val scale = maxOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        setTransform(Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        crop()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        // pending is cleared before it runs, so each waiting bind opens once.
        pending?.let { pending = null; it() }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = crop()

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player goes with its surface; the last bind runs again on the next surface.
        val replay = lastBind
        // release clears paused and both binds, so they are saved first and restored after it.
        val keepPaused = paused
        release()
        paused = keepPaused
        lastBind = replay
        pending = replay
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        // firstFrameSent is reset by release, so each bind reports its first frame once.
        if (!firstFrameSent && prepared) {
            firstFrameSent = true
            onFirstFrame?.invoke()
        }
    }
}
