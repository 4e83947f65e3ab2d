package com.ralvevan.messenger

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LiveLocationServiceTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var chat: String

    // Alice shares live locations in her direct chat with bob; the device's position comes through ShadowLocationManager.
    @Before fun signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        server.signIn("alice")
        chat = JSONObject(Api.request("/chats/direct", "POST", JSONObject().put("user_id", server.stub.userId("bob")))).getString("id")
    }

    private fun intent(action: String) = Intent(app, LiveLocationService::class.java).setAction(action)

    /** Creates a live location message as the chat's location menu does, and the START intent it then sends. */
    private fun share(period: Int): Pair<String, Intent> {
        val message = Api.request("/chats/$chat/messages", "POST", JSONObject().put("kind", "location")
            .put("latitude", 55.75).put("longitude", 37.62).put("live_period", period))
        return JSONObject(message).getString("id") to intent(LiveLocationService.START).putExtra("message", message).putExtra("period", period)
    }

    private fun stored(id: String): JSONObject {
        val messages = JSONArray(Api.request("/chats/$chat/messages"))
        return (0 until messages.length()).map(messages::getJSONObject).first { it.getString("id") == id }
    }

    /** Moves the device north to [latitude], 3 s after the last fix. */
    private fun move(latitude: Double) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = 37.62; it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test fun stopOneThenStopAll() {
        // A stop reaching a service that was not running just ends it.
        assertTrue(shadowOf(Robolectric.buildService(LiveLocationService::class.java, intent(LiveLocationService.STOP_ALL)).create().startCommand(0, 1).get()).isStoppedBySelf)

        val (m1, start1) = share(600)
        val (m2, start2) = share(600)
        val controller = Robolectric.buildService(LiveLocationService::class.java, start1).create().startCommand(0, 1)
        controller.withIntent(start2).startCommand(0, 2)
        move(55.751)
        server.until { stored(m1).getDouble("latitude") == 55.751 && stored(m2).getDouble("latitude") == 55.751 }

        // m1 stays live on the server, so only the service's rule keeps its position from moving on.
        controller.withIntent(intent(LiveLocationService.STOP).putExtra("message_id", m1)).startCommand(0, 3)
        move(55.752)
        server.until { stored(m2).getDouble("latitude") == 55.752 }
        assertEquals(55.751, stored(m1).getDouble("latitude"), 0.0)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        Api.request("/chats/live-locations/stop-all", "POST")
        controller.withIntent(intent(LiveLocationService.STOP_ALL)).startCommand(0, 4)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test fun periodEndTellsServerAndLastEndStopsService() {
        val (m1, start1) = share(60)
        val (m2, start2) = share(600)
        val controller = Robolectric.buildService(LiveLocationService::class.java, start1).create().startCommand(0, 1)
        controller.withIntent(start2).startCommand(0, 2)
        // The device clock runs ahead; the stub's own clock has not reached either end.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        server.until { !stored(m1).getBoolean("live_location_active") }
        assertTrue(stored(m2).getBoolean("live_location_active"))
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS)
        server.until { !stored(m2).getBoolean("live_location_active") }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
