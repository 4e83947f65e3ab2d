/*
 * Shows a location message as a fixed-size rounded card: a LocationTilePreview map fills the card,
 * with a status label in the lower corner and a transparent tap layer on top. bind keeps a copy of
 * the latest message as pending. It applies that copy at once for a new message id or once 10 s
 * have passed since the last apply; otherwise it schedules one delayed apply. applyPending passes
 * the sender's coordinates and heading to the map and re-sends the viewer's own position, which is
 * read once at construction when location permission is granted. release cancels the scheduled
 * apply and the map's pending work.
 */
package com.ralvevan.messenger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import org.json.JSONObject

class YandexLocationPreviewView(context: Context) : FrameLayout(context) {
    private val previewWidth = dp(context, 270)
    private val previewHeight = dp(context, 176)
    private val map = LocationTilePreview(context)
    /**
     * Added last, so it lies above the map and label and receives every tap on the card.
     */
    private val tapLayer = View(context).apply { isClickable = true; isFocusable = true; setBackgroundColor(android.graphics.Color.TRANSPARENT) }
    private val label = TextView(context).apply {
        textSize = 13.5f
        setTextColor(android.graphics.Color.WHITE)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 10), 0, dp(context, 10), 0)
        background = rounded(0xB9223442.toInt(), dp(context, 13))
    }
    private val main = Handler(Looper.getMainLooper())
    private var ownLat: Double? = null
    private var ownLon: Double? = null
    private var currentMessageId = ""
    private var pending: JSONObject? = null
    /**
     * Zero makes the next bind for the same id apply at once, since now minus 0 is at least the
     * interval.
     */
    private var lastAppliedAt = 0L

    init {
        // Clipping to the background outline keeps the map inside the rounded corners.
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        background = rounded(if (isDark(context)) 0xFF263B49.toInt() else 0xFFDCECF2.toInt(), dp(context, 11))
        addView(map, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, dp(context, 34), Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = dp(context, 8); bottomMargin = dp(context, 8)
        })
        addView(tapLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Without coarse permission ownLat and ownLon stay null, and applyPending then only sets
        // the sender.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                location?.let {
                    ownLat = it.latitude
                    ownLon = it.longitude
                    map.setOwn(it.latitude, it.longitude)
                }
            }
        }
    }

    fun bind(message: JSONObject, onOpen: () -> Unit) {
        val messageId = message.optString("id")
        // Re-parsing the text gives pending its own object, so later changes to the caller's JSON
        // do not reach it.
        pending = JSONObject(message.toString())
        val now = System.currentTimeMillis()
        val interval = 10000L
        // If the last apply was at t=0 and a bind for the same id comes at t=4000, one apply is
        // posted for 6000 ms later. Binds before then only replace pending, so that apply uses the
        // newest message.
        if (messageId != currentMessageId) {
            currentMessageId = messageId
            lastAppliedAt = 0L
            main.removeCallbacks(delayed)
            applyPending()
        } else if (now - lastAppliedAt >= interval) {
            main.removeCallbacks(delayed)
            applyPending()
        } else if (!main.hasCallbacks(delayed)) {
            main.postDelayed(delayed, interval - (now - lastAppliedAt))
        }
        val live = message.optBoolean("live_location_active")
        // The value is read as m/s; multiplying by 3.6 gives km/h, so 2.5 m/s becomes 9. Negative
        // values clamp to 0, and speeds under 1 km/h add no suffix.
        val speed = (message.optDouble("location_speed", 0.0) * 3.6).coerceAtLeast(0.0)
        val speedText = if (speed >= 1) " · ${speed.toInt()} км/ч" else ""
        label.text = if (live) "●  Трансляция геопозиции$speedText" else "⌖  Я тут"
        // Live sharing uses the broadcast text in green; otherwise the static text is shown in
        // white.
        label.setTextColor(if (live) 0xff7be7a1.toInt() else android.graphics.Color.WHITE)
        tapLayer.setOnClickListener { onOpen() }
    }

    private val delayed = Runnable { applyPending() }
    private fun applyPending() {
        val message = pending ?: return
        // The time is stamped before the coordinate check, so a message without coordinates still
        // starts a new 10 s window.
        lastAppliedAt = System.currentTimeMillis()
        val lat = message.optDouble("latitude", Double.NaN)
        val lon = message.optDouble("longitude", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return
        // device_heading wins over bearing, which falls back to 0. A NaN from either key also
        // becomes 0.
        val bearing = message.optDouble("device_heading", message.optDouble("bearing", 0.0)).takeIf { !it.isNaN() } ?: 0.0
        map.setSender(lat, lon, bearing)
        val ownLatitude = ownLat
        val ownLongitude = ownLon
        if (ownLatitude != null && ownLongitude != null) map.setOwn(ownLatitude, ownLongitude)
    }

    fun release() {
        main.removeCallbacks(delayed)
        map.cancelPending()
    }

    /**
     * The width is 270dp limited by the parent's spec, and the height is always 176dp whatever the
     * parent asks.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(resolveSize(previewWidth, widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY),
        )
    }

    companion object {
        /**
         * The whole message goes to LocationMapActivity as JSON text under the "message" extra.
         */
        fun open(context: Context, message: JSONObject) {
            context.startActivity(Intent(context, LocationMapActivity::class.java)
                .putExtra("message", message.toString()))
        }
    }
}
