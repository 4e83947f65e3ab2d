/*
 * Shows one location message on a full-screen map, with a header, a speed chip, a recenter button
 * and a bottom sheet of actions, all built in code. The shared state is the message JSON in
 * `message`. It starts from the intent extra and is replaced by realtime "message.updated" events
 * or by a server refresh, or edited in place when sharing stops; each change is followed by
 * render, which redraws the texts and the sender on NativeLocationMap. Alongside this it asks for
 * location permission and streams the device's own position to the same map. onDestroy detaches
 * the realtime listener, the location callback and the map.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.time.OffsetDateTime

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * The views and `message` are lateinit and assigned in onCreate, and every method below reads
 * them, so none of them may run before onCreate has built the layout.
 */
class LocationMapActivity : AppCompatActivity() {
    private lateinit var nativeMap: NativeLocationMap
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var status: TextView
    private lateinit var speedChip: TextView
    private lateinit var detail: TextView
    /**
     * Reads use opt* getters, so a missing key yields a default instead of throwing. Replacing
     * this object and then calling render is how every update reaches the screen.
     */
    private lateinit var message: JSONObject

    /**
     * Registered as a field so the launcher exists before the activity starts. Updates start if at
     * least one of the fine or coarse permissions was granted, so approximate location alone is
     * enough.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) startOwnLocation()
    }

    /**
     * Only the newest fix of each batch moves the viewer's own marker; a batch without a last
     * location is ignored.
     */
    private val ownCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { nativeMap.updateOwn(it.latitude, it.longitude) }
        }
    }

    /**
     * Accepts only "message.updated" events whose data id matches the shown message, so updates to
     * other messages are dropped. When data is null the id comparison is false, so the assertion
     * below only runs with data present. Render goes through the UI thread because it touches
     * views, and force = false leaves the camera where the user put it.
     */
    private val realtime: (JSONObject) -> Unit = { event ->
        val data = event.optJSONObject("data")
        if (event.optString("event") == "message.updated" && data?.optString("id") == message.optString("id")) {
            message = data!!
            runOnUiThread { render(force = false) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow()
        // A missing extra falls back to an empty object, so every field reads as its default and
        // the placeholder texts appear.
        message = JSONObject(intent.getStringExtra("message") ?: "{}")
        fused = LocationServices.getFusedLocationProviderClient(this)
        val root = FrameLayout(this).apply { setBackgroundColor(if (isDark()) -15260367 else -1182987) }
        nativeMap = NativeLocationMap(this, drawStaticSender = true)
        root.addView(nativeMap, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The top system inset pads the header and is added to its 64 dp height so the title row
        // sits below the status bar.
        val top = topSystemInset()
        val header = LinearLayout(this).apply {
            gravity = Gravity.BOTTOM
            setPadding(dp(4), top, dp(8), 0)
            background = if (isDark()) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xf503142f.toInt(), 0xf5083d92.toInt())) else brandGradient()
            elevation = dp(8).toFloat()
        }
        val back = ImageView(this).apply {
            setImageResource(R.drawable.ic_back); imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding(dp(14), dp(14), dp(14), dp(14)); setOnClickListener { finish() }
        }
        header.addView(back, LinearLayout.LayoutParams(dp(52), dp(64)))
        val title = vertical(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.TRANSPARENT)
        }
        // The title text is fixed from the state at creation; the status line, the detail line and
        // the chip are refreshed by each render.
        val isTransmission = messageIsTransmission()
        title.addView(TextView(this).apply {
            text = if (isTransmission) "Трансляция геопозиции" else "Геопозиция"; textSize = 18f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
        })
        status = TextView(this).apply { textSize = 12.5f; setTextColor(0xffd8effb.toInt()) }
        title.addView(status)
        header.addView(title, LinearLayout.LayoutParams(0, dp(64), 1f))
        root.addView(header, FrameLayout.LayoutParams(MATCH_PARENT, dp(64) + top, Gravity.TOP))

        speedChip = TextView(this).apply {
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setTextColor(Color.WHITE); setPadding(dp(14), 0, dp(14), 0)
            background = rounded(0xdd172b3c.toInt(), dp(18).toFloat())
            elevation = dp(8).toFloat()
        }
        // The top margin puts the chip 15 dp under the 64 dp header, i.e. 79 dp below the inset.
        root.addView(speedChip, FrameLayout.LayoutParams(WRAP_CONTENT, dp(38), Gravity.END or Gravity.TOP).apply { topMargin = top + dp(79); rightMargin = dp(14) })
        val recenter = ImageView(this).apply {
            setImageResource(R.drawable.ic_recenter); imageTintList = ColorStateList.valueOf(Palette.BLUE)
            setPadding(dp(12), dp(12), dp(12), dp(12)); background = rounded(if (isDark()) 0xe6263948.toInt() else 0xeeffffff.toInt(), 999f); elevation = dp(9).toFloat()
            setOnClickListener { nativeMap.showBoth() }
        }
        root.addView(recenter, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.BOTTOM).apply { rightMargin = dp(14); bottomMargin = dp(226) })

        val sheet = vertical(this).apply {
            setPadding(dp(16), dp(13), dp(16), dp(12) + bottomSystemInset())
            background = rounded(if (isDark()) 0xf51a2937.toInt() else 0xf8ffffff.toInt(), dp(25).toFloat(), if (isDark()) 0x33ffffff else 0x22627f90, dp(1))
            elevation = dp(15).toFloat()
        }
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(AvatarView(this).apply {
            bind(
                message.optString("sender_name").ifBlank { "Пользователь" },
                message.optString("sender_avatar_url").takeIf { it.isNotBlank() && it != "null" },
            )
        }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(12) })
        val identity = vertical(this)
        identity.addView(TextView(this).apply {
            text = message.optString("sender_name").ifBlank { "Геопозиция" }
            textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(context))
        })
        detail = TextView(this).apply { textSize = 13f; setTextColor(Palette.secondary(context)) }
        identity.addView(detail)
        row.addView(identity, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        sheet.addView(row)

        val actions = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(0, dp(11), 0, 0) }
        // Build order gives three equally weighted buttons: "К точке" and "Передать" always, plus
        // "В картах" only for a fixed point, or "Обновить" only for a transmission.
        val buttons = mutableListOf(
            Triple(R.drawable.ic_recenter, "К точке") { nativeMap.centerOnSender() },
        )
        if (!messageIsTransmission()) {
            buttons += Triple(R.drawable.ic_location, "В картах") { openExternalMaps() }
        }
        buttons += Triple(R.drawable.ic_location_share, "Передать") { shareInChat() }
        if (messageIsTransmission()) {
            buttons += Triple(R.drawable.ic_refresh_map, "Обновить") { refreshFromServer() }
        }
        for ((icon, label, action) in buttons) {
            actions.addView(
                actionButton(icon, label, action),
                LinearLayout.LayoutParams(0, dp(64), 1f).apply { marginEnd = dp(6) },
            )
        }
        sheet.addView(actions)
        // Shown only while the live location is active and the sender id equals the logged-in
        // user's id. If Api.user() is null the comparison is false, so no button appears.
        if (message.optBoolean("live_location_active") && message.optString("sender_id") == Api.user()?.optString("id")) {
            sheet.addView(TextView(this).apply {
                text = "Остановить трансляцию"; textSize = 15f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setTextColor(0xffff6b72.toInt()); background = rounded(if (isDark()) 0x552f2028 else 0xffffeff0.toInt(), dp(16).toFloat())
                setOnClickListener { stopSharing() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(7) })
        }
        root.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { leftMargin = dp(9); rightMargin = dp(9); bottomMargin = dp(8) })
        setContentView(root)
        // The first render uses force = true so the map focuses on the sender. The avatar load,
        // the realtime subscription and own location start only now, because their callbacks write
        // into the views built above.
        render(force = true)
        loadAvatarMarker()
        Realtime.add(realtime)
        Realtime.connect()
        ensureOwnLocation()
    }

    /**
     * The whole tile (icon over label) takes the click, not just the icon.
     */
    private fun actionButton(icon: Int, label: String, action: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        background = rounded(if (isDark()) 0x881f3444.toInt() else 0xffedf6fc.toInt(), dp(16).toFloat())
        addView(ImageView(context).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(Palette.BLUE)
            setPadding(dp(5), dp(4), dp(5), dp(2))
        }, LinearLayout.LayoutParams(dp(31), dp(31)))
        addView(TextView(context).apply { text = label; textSize = 11.5f; gravity = Gravity.CENTER; setTextColor(Palette.text(context)) })
        setOnClickListener { action() }
    }

    /**
     * Speed is treated as metres per second, multiplied by 3.6 and clamped at zero. For example,
     * 2.5 m/s shows "9 км/ч", while anything under 1 km/h shows "На месте". Status and detail
     * texts choose active first, then ended transmission, then a fixed point.
     */
    private fun render(force: Boolean) {
        val active = message.optBoolean("live_location_active")
        // has() separates an absent accuracy (NaN, omitted from the detail line) from a present
        // zero, which still prints "±0 м".
        val accuracy = if (message.has("location_accuracy")) message.optDouble("location_accuracy") else Double.NaN
        val speedKmh = (message.optDouble("location_speed", 0.0) * 3.6).coerceAtLeast(0.0)
        val isTransmission = messageIsTransmission()
        status.text = when {
            active -> "обновляется в реальном времени"
            isTransmission -> "трансляция завершена"
            else -> "отправленная точка"
        }
        speedChip.visibility = if (isTransmission) View.VISIBLE else View.GONE
        speedChip.text = if (speedKmh >= 1) "${speedKmh.toInt()} км/ч" else "На месте"
        detail.text = buildString {
            append(if (active) "● Онлайн" else if (isTransmission) "Завершено" else "Точка «Я тут»")
            if (!accuracy.isNaN()) append(" · точность ±${accuracy.toInt()} м")
            remainingTime()?.let { append(" · $it") }
        }
        // Only a forced render refocuses the map, so later updates move the marker without moving
        // the camera.
        nativeMap.updateSender(message, focus = force)
    }

    /**
     * Returns null unless the message is active and "live_location_until" parses as an ISO offset
     * date-time; a parse failure also gives null, so the segment is omitted. Minutes are
     * floor-divided and clamped, so 90.5 minutes left reads "ещё 90 мин" and a passed deadline
     * reads "ещё 1 мин". More than 1440 minutes shows "до остановки".
     */
    private fun remainingTime(): String? {
        if (!message.optBoolean("live_location_active")) return null
        val raw = message.optString("live_location_until")
        // The text "null" also counts as absent, since optString returns it for a JSON null.
        if (raw.isBlank() || raw == "null") return null
        val minutes = runCatching {
            val until = OffsetDateTime.parse(raw).toInstant().toEpochMilli()
            ((until - System.currentTimeMillis()).coerceAtLeast(0) / 60_000)
        }.getOrNull() ?: return null
        return if (minutes > 1440) "до остановки" else "ещё ${minutes.coerceAtLeast(1)} мин"
    }

    /**
     * True while the message is active or while it carries a usable end timestamp, so an ended
     * broadcast is still treated as a transmission.
     */
    private fun messageIsTransmission(): Boolean =
        message.optBoolean("live_location_active") || message.optString("live_location_until").run { isNotBlank() && this != "null" }

    /**
     * The bitmap is fetched off the main thread and handed to the map on the UI thread only if one
     * came back.
     */
    private fun loadAvatarMarker() {
        val url = message.optString("sender_avatar_url").takeIf { it.isNotBlank() && it != "null" } ?: return
        thread {
            val bitmap = AvatarCache.bitmap(this, url)
            if (bitmap != null) runOnUiThread { nativeMap.setSenderAvatar(bitmap) }
        }
    }

    private fun ensureOwnLocation() {
        val permissions = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The prompt is skipped only when both permissions are already granted; otherwise both are
        // requested and the launcher callback decides.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startOwnLocation()
        } else permission.launch(permissions)
    }

    /**
     * Asks for high-accuracy fixes about every second, at most every 700 ms, for moves of at least
     * 0.5 m. Delivery on the main looper lets ownCallback touch the map directly.
     */
    private fun startOwnLocation() {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(700L)
            .setMinUpdateDistanceMeters(0.5f)
            .build()
        fused.requestLocationUpdates(request, ownCallback, Looper.getMainLooper())
    }

    /**
     * Fetches the chat's latest 100 messages and scans them from the end of the array for the same
     * id. If the message is not among them, or the request fails, the status reports failure.
     * return@onSuccess skips the failure text once a match is rendered.
     */
    private fun refreshFromServer() {
        status.text = "обновляю точку…"
        val chatId = message.optString("chat_id")
        val messageId = message.optString("id")
        thread {
            runCatching { JSONArray(Api.request("/chats/$chatId/messages?limit=100")) }.onSuccess { messages ->
                for (index in messages.length() - 1 downTo 0) {
                    val item = messages.optJSONObject(index) ?: continue
                    if (item.optString("id") == messageId) {
                        message = item
                        runOnUiThread { render(force = false) }
                        return@onSuccess
                    }
                }
                runOnUiThread { status.text = "не удалось обновить" }
            }.onFailure { runOnUiThread { status.text = "не удалось обновить" } }
        }
    }

    /**
     * Loads the chat JSON, opens ChatActivity with the location menu flag and closes this screen;
     * if the request fails, a toast is shown and the map stays open.
     */
    private fun shareInChat() {
        val chatId = message.optString("chat_id")
        thread {
            runCatching { JSONObject(Api.request("/chats/$chatId")) }.onSuccess { chat ->
                runOnUiThread {
                    startActivity(Intent(this, ChatActivity::class.java).putExtra("chat", chat.toString()).putExtra("open_location_menu", true))
                    finish()
                }
            }.onFailure { runOnUiThread { Toast.makeText(this, "Не удалось открыть чат", Toast.LENGTH_SHORT).show() } }
        }
    }

    /** Дополнительный выход во внешнее приложение карт. */
    private fun openExternalMaps() {
        // NaN defaults let missing or non-numeric coordinates stop here with a toast.
        val latitude = message.optDouble("latitude", Double.NaN)
        val longitude = message.optDouble("longitude", Double.NaN)
        if (latitude.isNaN() || longitude.isNaN()) {
            Toast.makeText(this, "Координаты недоступны", Toast.LENGTH_SHORT).show()
            return
        }
        // The label is URL-encoded because it goes into the geo URI query, so a space becomes
        // "%20".
        val label = Uri.encode(message.optString("sender_name").ifBlank { "Я тут" })
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($label)"))
        // If starting the chooser throws, the fallback opens the OpenStreetMap web page centred on
        // the same point at zoom 18.
        runCatching { startActivity(Intent.createChooser(intent, "Открыть в картах")) }
            .onFailure {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.openstreetmap.org/?mlat=$latitude&mlon=$longitude#map=18/$latitude/$longitude"),
                    )
                )
            }
    }

    /**
     * Asks the server first. Only after success does it tell LiveLocationService to stop for this
     * message id, mark the message inactive locally and re-render the status and detail lines. A
     * failure shows the exception text or a generic message.
     */
    private fun stopSharing() {
        val messageId = message.optString("id")
        thread {
            runCatching { Api.request("/chats/messages/$messageId/location/stop", "POST") }.onSuccess {
                runOnUiThread {
                    startService(Intent(this, LiveLocationService::class.java).setAction(LiveLocationService.STOP).putExtra("message_id", messageId))
                    message.put("live_location_active", false)
                    render(force = false)
                    Toast.makeText(this, "Трансляция остановлена", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { runOnUiThread { Toast.makeText(this, it.message ?: "Не удалось остановить", Toast.LENGTH_LONG).show() } }
        }
    }

    /**
     * Forwards the low-memory signal to the map before the framework handling.
     */
    override fun onLowMemory() {
        nativeMap.onLowMemory()
        super.onLowMemory()
    }

    /**
     * The realtime listener is removed first so no later event renders into a closing activity.
     * Any error from removing the location callback is swallowed, so the map is still destroyed.
     */
    override fun onDestroy() {
        Realtime.remove(realtime)
        runCatching { fused.removeLocationUpdates(ownCallback) }
        nativeMap.destroy()
        super.onDestroy()
    }
}
