package com.ralvevan.messenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONObject

/**
 * Pannable tile map drawn in code: tiles through MapTileStore, the sender's marker (avatar, heading
 * arrow, accuracy circle) and the device's own dot. A drag pans; a double tap or a pinch changes the
 * whole-number zoom. Without drawStaticSender only a live position gets a marker.
 */
open class NativeLocationMap(context: Context, private val drawStaticSender: Boolean) : View(context) {
    private val density = resources.displayMetrics.density
    private val tileSize = 256.0 * density
    protected var zoom = 16
    // Centre and markers are Web-Mercator fractions: x 0..1 west to east, y 0..1 north to south.
    private var centerX = 0.5
    private var centerY = 0.5
    private var sender: DoubleArray? = null
    private var senderLat = 0.0
    private var senderLive = false
    private var heading = Double.NaN
    private var accuracy = Double.NaN
    private var senderLabel = ""
    private var avatar: Bitmap? = null
    private var own: DoubleArray? = null
    // A tile is asked for once, so a host that fails cannot make draw and callback loop.
    private val requested = HashSet<String>()
    // Bumped by cancelTiles: callbacks of earlier requests no longer redraw.
    private var generation = 0
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val rect = RectF()
    private val path = Path()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            val world = tileSize * (1 shl zoom)
            centerX = (centerX + dx / world).mod(1.0)
            centerY = (centerY + dy / world).coerceIn(0.0, 1.0)
            invalidate()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean { zoomTo(zoom + 1); return true }
    })
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var factor = 1f
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean { factor = 1f; return true }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each doubling or halving of the pinch is one zoom step.
            factor *= detector.scaleFactor
            if (factor > 2f || factor < 0.5f) {
                zoomTo(zoom + if (factor > 1f) 1 else -1)
                factor = 1f
            }
            return true
        }
    })

    init {
        setBackgroundColor(if (isDark(context)) 0xFF1D2A35.toInt() else 0xFFE8EEF2.toInt())
    }

    fun updateSender(message: JSONObject, focus: Boolean) {
        senderLive = message.optBoolean("live_location_active")
        accuracy = message.optDouble("location_accuracy", Double.NaN)
        senderLabel = message.optString("sender_name")
        // Device heading wins over bearing, as on the location card.
        val heading = message.optDouble("device_heading", message.optDouble("bearing", Double.NaN))
        placeSender(message.optDouble("latitude", Double.NaN), message.optDouble("longitude", Double.NaN), heading, focus)
    }

    /** NaN coordinates remove the sender's marker; a NaN heading draws no arrow. */
    protected fun placeSender(lat: Double, lon: Double, heading: Double, focus: Boolean) {
        sender = if (lat.isNaN() || lon.isNaN()) null else project(lat, lon)
        senderLat = lat
        this.heading = heading
        if (focus) centerOnSender() else invalidate()
    }

    fun updateOwn(lat: Double, lon: Double) {
        own = project(lat, lon)
        invalidate()
    }

    /** Centres on the sender at street zoom (15) or closer. */
    fun centerOnSender() {
        val point = sender ?: return
        centerX = point[0]
        centerY = point[1]
        zoomTo(maxOf(zoom, 15))
    }

    /** Fits the sender and the own position in the middle of the screen, or centres on whichever is known. */
    fun showBoth() {
        val senderPoint = sender
        val ownPoint = own
        if (senderPoint == null || ownPoint == null) {
            (senderPoint ?: ownPoint)?.let { centerX = it[0]; centerY = it[1]; invalidate() }
            return
        }
        // The shorter way round the date line.
        val dx = (ownPoint[0] - senderPoint[0] + 1.5).mod(1.0) - 0.5
        val dy = ownPoint[1] - senderPoint[1]
        centerX = (senderPoint[0] + dx / 2).mod(1.0)
        centerY = senderPoint[1] + dy / 2
        // The header and the bottom sheet cover the rest of the screen.
        val w = (if (width > 0) width else context.dp(360)) * 0.7
        val h = (if (height > 0) height else context.dp(640)) * 0.4
        zoomTo((19 downTo 3).firstOrNull { abs(dx) * tileSize * (1 shl it) <= w && abs(dy) * tileSize * (1 shl it) <= h } ?: 3)
    }

    fun setSenderAvatar(bitmap: Bitmap) {
        avatar = bitmap
        invalidate()
    }

    fun onLowMemory() = MapTileStore.trimMemory()

    fun destroy() {
        cancelTiles()
        avatar = null
    }

    protected fun cancelTiles() {
        generation++
        requested.clear()
    }

    private fun zoomTo(value: Int) {
        zoom = value.coerceIn(3, 19)
        invalidate()
    }

    private fun project(lat: Double, lon: Double): DoubleArray {
        val phi = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return doubleArrayOf((lon + 180) / 360, 0.5 - ln(tan(PI / 4 + phi / 2)) / (2 * PI))
    }

    // The copy of a point nearest the centre, so markers stay visible across the date line.
    private fun screenX(x: Double, world: Double) = (((x - centerX + 1.5).mod(1.0) - 0.5) * world + width / 2.0).toFloat()
    private fun screenY(y: Double, world: Double) = ((y - centerY) * world + height / 2.0).toFloat()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        return gestures.onTouchEvent(event) || pinch.isInProgress
    }

    override fun onDraw(canvas: Canvas) {
        val count = 1 shl zoom
        val world = tileSize * count
        val left = centerX * world - width / 2.0
        val top = centerY * world - height / 2.0
        val expected = generation
        for (ty in floor(top / tileSize).toInt()..floor((top + height) / tileSize).toInt()) {
            if (ty !in 0 until count) continue
            for (tx in floor(left / tileSize).toInt()..floor((left + width) / tileSize).toInt()) {
                val x = tx.mod(count)
                rect.set((tx * tileSize - left).toFloat(), (ty * tileSize - top).toFloat(), ((tx + 1) * tileSize - left).toFloat(), ((ty + 1) * tileSize - top).toFloat())
                val tile = MapTileStore.memory(zoom, x, ty)
                if (tile != null) canvas.drawBitmap(tile, null, rect, tilePaint)
                else if (requested.add("$zoom/$x/$ty")) MapTileStore.request(context, zoom, x, ty) { if (generation == expected) invalidate() }
            }
        }
        own?.let {
            val x = screenX(it[0], world)
            val y = screenY(it[1], world)
            paint.color = Color.WHITE
            canvas.drawCircle(x, y, 9 * density, paint)
            paint.color = Palette.BLUE
            canvas.drawCircle(x, y, 6.5f * density, paint)
        }
        val point = sender ?: return
        if (!senderLive && !drawStaticSender) return
        val x = screenX(point[0], world)
        val y = screenY(point[1], world)
        if (!accuracy.isNaN()) {
            val metresPerPixel = 40_075_016.686 * cos(Math.toRadians(senderLat)) / world
            paint.color = 0x332AABEE
            canvas.drawCircle(x, y, (accuracy / metresPerPixel).toFloat(), paint)
        }
        val ring = if (senderLive) Palette.ONLINE else Color.WHITE
        if (!heading.isNaN()) {
            canvas.save()
            canvas.rotate(heading.toFloat(), x, y)
            path.reset()
            path.moveTo(x, y - 33 * density)
            path.lineTo(x - 9 * density, y - 19 * density)
            path.lineTo(x + 9 * density, y - 19 * density)
            path.close()
            paint.color = if (senderLive) Palette.ONLINE else Palette.BLUE
            canvas.drawPath(path, paint)
            canvas.restore()
        }
        paint.color = ring
        canvas.drawCircle(x, y, 22 * density, paint)
        val radius = 19 * density
        val image = avatar
        if (image != null) {
            rect.set(x - radius, y - radius, x + radius, y + radius)
            path.reset()
            path.addCircle(x, y, radius, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(path)
            canvas.drawBitmap(image, null, rect, tilePaint)
            canvas.restore()
        } else {
            paint.color = if (senderLabel.isBlank()) Palette.BLUE else avatarColor(senderLabel)
            canvas.drawCircle(x, y, radius, paint)
            paint.color = Color.WHITE
            paint.textSize = 16 * density
            canvas.drawText(senderLabel.trim().take(1).uppercase(), x, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }
}
