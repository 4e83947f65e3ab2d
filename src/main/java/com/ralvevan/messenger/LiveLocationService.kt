package com.ralvevan.messenger

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Foreground service that sends the device's position to every live location message until that
 * message is stopped or its period ends, and stops itself when none is left. The stop actions come
 * after the caller has told the server; only an ended period is reported here.
 */
class LiveLocationService : Service() {
    // Message id to the elapsed-realtime moment its period ends.
    private val live = LinkedHashMap<String, Long>()
    private val main = Handler(Looper.getMainLooper())
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var tracking = false

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            val body = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("location_accuracy", location.accuracy.toDouble())
                .put("location_speed", location.speed.toDouble())
                .put("bearing", location.bearing.toDouble())
            live.keys.forEach { post("/chats/messages/$it/location", body) }
        }
    }

    /** Drops every message whose period has ended; posted once per started message. */
    private val expire = Runnable {
        val now = SystemClock.elapsedRealtime()
        live.filterValues { it <= now }.keys.forEach {
            live.remove(it)
            post("/chats/messages/$it/location/stop", null)
        }
        if (live.isEmpty()) stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                // A start through startForegroundService must reach startForeground even when its
                // extras are unusable.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                val id = runCatching { JSONObject(intent.getStringExtra("message").orEmpty()).optString("id") }.getOrDefault("")
                val period = intent.getIntExtra("period", 0)
                if (id.isNotBlank() && period > 0) {
                    live[id] = SystemClock.elapsedRealtime() + period * 1000L
                    main.postDelayed(expire, period * 1000L)
                    track()
                }
            }
            STOP -> live.remove(intent.getStringExtra("message_id"))
            STOP_ALL -> live.clear()
        }
        // A stop that reaches a service with nothing live (or not running before) just ends it.
        if (live.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    private fun track() {
        if (tracking) return
        tracking = true
        // High accuracy every 5 s, never faster than 2 s, after a move of 3 m or more.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateIntervalMillis(2000L)
            .setMinUpdateDistanceMeters(3f)
            .build()
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    private fun notification(): Notification = Notification.Builder(this, "live_location")
        .setSmallIcon(R.drawable.ic_location)
        .setContentTitle("Трансляция геопозиции")
        .setContentText("Ваша геопозиция передаётся в чат")
        .setOngoing(true)
        .build()

    override fun onDestroy() {
        main.removeCallbacks(expire)
        if (tracking) fused.removeLocationUpdates(callback)
        super.onDestroy()
    }

    companion object {
        const val START = "com.ralvevan.messenger.START_LIVE_LOCATION"
        const val STOP = "com.ralvevan.messenger.STOP_LIVE_LOCATION"
        const val STOP_ALL = "com.ralvevan.messenger.STOP_ALL_LIVE_LOCATIONS"
        private const val NOTIFICATION_ID = 4107
        // One thread keeps each message's positions in order; failures are dropped, the next fix retries.
        private val network = Executors.newSingleThreadExecutor()

        private fun post(path: String, json: JSONObject?) = network.execute { runCatching { Api.request(path, "POST", json) } }
    }
}
