package com.ralvevan.messenger

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LiveLocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = LinkedBlockingQueue<String>()
    private var latitude = 55.75

    // The server calls are recorded instead of sent; positions come through ShadowLocationManager.
    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LiveLocationService.send = { path, _ -> calls.add(path) }
    }

    private fun intent(action: String) = Intent(app, LiveLocationService::class.java).setAction(action)
    private fun start(id: String, period: Int) = intent(LiveLocationService.START)
        .putExtra("message", JSONObject().put("id", id).put("chat_id", "c1").toString()).putExtra("period", period)

    /** Moves the device ~110 m, 3 s after the last fix, and returns the paths the service posted. */
    private fun move(expected: Int): Set<String> {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        latitude += 0.001
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = this@LiveLocationServiceTest.latitude; longitude = 37.62; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
        return drain(expected)
    }

    private fun drain(expected: Int): Set<String> {
        val paths = List(expected) { calls.poll(5, TimeUnit.SECONDS) }.toSet()
        assertEquals(null, calls.poll(300, TimeUnit.MILLISECONDS))
        return paths
    }

    @Test fun stopOneThenStopAll() {
        // A stop reaching a service that was not running just ends it.
        assertTrue(shadowOf(Robolectric.buildService(LiveLocationService::class.java, intent(LiveLocationService.STOP_ALL)).create().startCommand(0, 1).get()).isStoppedBySelf)

        val controller = Robolectric.buildService(LiveLocationService::class.java, start("m1", 600)).create().startCommand(0, 1)
        controller.withIntent(start("m2", 600)).startCommand(0, 2)
        assertEquals(setOf("/chats/messages/m1/location", "/chats/messages/m2/location"), move(2))

        controller.withIntent(intent(LiveLocationService.STOP).putExtra("message_id", "m1")).startCommand(0, 3)
        assertEquals(setOf("/chats/messages/m2/location"), move(1))
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        controller.withIntent(intent(LiveLocationService.STOP_ALL)).startCommand(0, 4)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(emptySet<String>(), move(0))
    }

    @Test fun periodEndTellsServerAndLastEndStopsService() {
        val controller = Robolectric.buildService(LiveLocationService::class.java, start("m1", 60)).create().startCommand(0, 1)
        controller.withIntent(start("m2", 600)).startCommand(0, 2)
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals(setOf("/chats/messages/m1/location/stop"), drain(1))
        assertEquals(setOf("/chats/messages/m2/location"), move(1))
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)

        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS)
        assertEquals(setOf("/chats/messages/m2/location/stop"), drain(1))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
