/*
 * Drives the location features through real screens against a stub server: sending one point from
 * the chat's location menu, a live share started from that menu and followed on the map, and a
 * location card that opens the map. Each test fixes the device position through the
 * LocationManager shadow with place and reads messages back from the server. Map checks look up
 * tiles in MapTileStore's memory at tile coordinates computed here. Setup grants the permissions,
 * sets the tiles property to the stub, signs in and creates the direct chat, and teardown removes
 * the property.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// Location jobs through the screens, as alice in her direct chat with bob. Each test uses its own
// places, as map tiles stay in MapTileStore's memory across tests.
@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var chat: JSONObject

    @Before fun signIn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only this test run sees the stub's tile address, because clearTiles removes the property
        // after each test.
        System.setProperty("ralvevan.tiles.url", server.stub.tilesUrl)
        server.signIn("alice")
        // The whole returned chat object is kept, not just its id, because ChatActivity receives
        // it as its "chat" extra.
        chat = JSONObject(Api.request("/chats/direct", "POST", JSONObject().put("user_id", server.stub.userId("bob"))))
    }

    @After fun clearTiles() { System.clearProperty("ralvevan.tiles.url") }

    /**
     * Each call fetches the chat's messages again from the server, so a check always sees the
     * server's latest state.
     */
    private fun messages() = JSONArray(Api.request("/chats/${chat.getString("id")}/messages")).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * With FIND_VIEWS_WITH_TEXT, matching is case-insensitive and by containment, so a fragment of
     * a label is enough. The result is the first match or null.
     */
    private fun View.find(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
    private fun Activity.find(text: String) = window.decorView.find(text)

    /** Opens the chat with its location menu and picks [item]. */
    private fun pickFromLocationMenu(item: String) {
        val intent = Intent(app, ChatActivity::class.java).putExtra("chat", chat.toString()).putExtra("open_location_menu", true)
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        server.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The label's parent is clicked, not the label itself.
        ShadowDialog.getLatestDialog().window!!.decorView.find(item)!!.let { it.parent as View }.performClick()
    }

    /** Sets the device's position, 3 s after the last fix (the live service takes a fix at most every 2 s). */
    private fun place(latitude: Double, longitude: Double, speed: Float = 0f) {
        // The fix's wall-clock and elapsed-realtime stamps come from the clocks after the 3 s
        // idle, so each fix is newer than the one before.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.speed = speed; it.accuracy = 5f
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Running the main looper delivers the simulated fix to listeners before the test goes on.
        ShadowLooper.idleMainLooper()
    }

    /** Draws the map and waits until, at one zoom in [zoom], the tiles under all [points] have loaded for it. */
    private fun mapShows(map: NativeLocationMap, vararg points: Pair<Double, Double>, zoom: IntRange) {
        // The map is drawn once onto a throwaway bitmap of its own size.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // The check passes as soon as any one zoom in the range has the tile for every point. A
        // test therefore need not know which zoom the map chose.
        server.until { zoom.any { z -> points.all { (lat, lon) -> MapTileStore.memory(z, tileX(lon, z), tileY(lat, z)) != null } } }
    }
    /**
     * This is the Web Mercator tile column. For example, longitude 30.40 at zoom 16 gives 210.40 /
     * 360 × 65536 ≈ 38302.4, which is column 38302.
     */
    private fun tileX(lon: Double, z: Int) = floor((lon + 180) / 360 * (1 shl z)).toInt()
    /**
     * This is the Mercator tile row, which grows southward. For example, latitude 0 at zoom 1
     * gives tan(π/4) = 1 and ln 1 = 0, so 0.5 × 2 = 1, which is row 1.
     */
    private fun tileY(lat: Double, z: Int) = Math.toRadians(lat).let { floor((0.5 - ln(tan(PI / 4 + it / 2)) / (2 * PI)) * (1 shl z)).toInt() }

    private fun openMap(intent: Intent): Pair<LocationMapActivity, NativeLocationMap> {
        val activity = launch<LocationMapActivity>(intent)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The map view is taken as the first child of the content root's first child. The activity
        // is returned too, for text lookups.
        return activity to root.getChildAt(0) as NativeLocationMap
    }

    @Test fun sendCurrentPointOnlyOnceThePositionIsKnown() {
        pickFromLocationMenu("Отправить мою геопозицию")
        assertEquals("Геопозиция пока неизвестна — включите определение местоположения", ShadowToast.getTextOfLatestToast())
        assertTrue(messages().isEmpty())

        place(43.2567, 76.9286)
        pickFromLocationMenu("Отправить мою геопозицию")
        server.until { messages().isNotEmpty() }
        val sent = messages().single()
        // optBoolean reads a missing flag as false, so a plain point passes whether or not the
        // server sends the field.
        assertEquals(listOf("location", 43.2567, 76.9286, false), listOf(sent.getString("kind"), sent.getDouble("latitude"), sent.getDouble("longitude"), sent.optBoolean("live_location_active")))
        // A single point starts no live tracking.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun liveLocationFollowsTheDeviceOnTheMapOpenedFromTheBannerAndStopsThereAlone() {
        place(59.9343, 30.3351)
        pickFromLocationMenu("Транслировать 15 минут")
        server.until { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        // 900 s is the 15 × 60 s of the picked menu item.
        assertEquals(LiveLocationService.START to 900, start.action to start.getIntExtra("period", 0))
        // Robolectric only records started services, so the service is built by hand from the
        // captured intent.
        val service = Robolectric.buildService(LiveLocationService::class.java, start).create().startCommand(0, 1)
        val message = messages().single()
        assertTrue(message.getBoolean("live_location_active"))
        // A second share, in another chat, goes on when this one stops.
        val other = server.stub.groupChat("Семья", server.stub.userId("alice")!!, listOf(server.stub.userId("bob")!!))
        // This share is created only on the server and is never given to the service.
        Api.request("/chats/$other/messages", "POST", JSONObject().put("kind", "location").put("latitude", 59.93).put("longitude", 30.33).put("live_period", 900))

        // The home screen's banner opens the map on the first share, which follows each position through message.updated.
        val home = screen(HomeActivity::class.java)
        server.shows(home, "Геопозиция передаётся в 2 чатов")
        home.root.tap("Геопозиция передаётся в 2 чатов")
        val (map, view) = openMap(server.opens(home, LocationMapActivity::class.java))
        // A speed of 5 m/s is shown as 5 × 3.6 = 18 km/h.
        place(59.9500, 30.4000, speed = 5f)
        server.until { map.find("18 км/ч") != null }
        map.find("К точке")!!.let { it.parent as View }.performClick()
        mapShows(view, 59.95 to 30.40, zoom = 16..16)

        map.find("Остановить трансляцию")!!.performClick()
        server.until { ShadowToast.showedToast("Трансляция остановлена") }
        assertFalse(messages().single().getBoolean("live_location_active"))
        // After the stop, only the other chat's share is still active on the server.
        assertEquals(listOf(other), JSONArray(Api.request("/chats/live-locations/active")).let { a -> List(a.length()) { a.getJSONObject(it).getString("chat_id") } })
        assertNotNull(map.find("трансляция завершена"))
        val stop = shadowOf(app).nextStartedService
        assertEquals(LiveLocationService.STOP to message.getString("id"), stop.action to stop.getStringExtra("message_id"))
        // The recorded STOP intent is handed to the service by hand. Because it ends the service's
        // only share, the service stops itself.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun locationCardOpensMapOnSenderThenShowsBoth() {
        server.signIn("bob")
        // The point is posted as the other user, and the test then signs back in, so the card
        // shows another sender's location.
        Api.request("/chats/${chat.getString("id")}/messages", "POST", JSONObject().put("kind", "location").put("latitude", 48.8584).put("longitude", 2.2945))
        server.signIn("alice")
        val chatScreen = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", chat.toString())).setup().get()
        server.until { chatScreen.find("Я тут") != null }
        // The card's tap layer lies above its map and label.
        (chatScreen.find("Я тут")!!.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        val (map, view) = openMap(shadowOf(chatScreen).nextStartedActivity)
        assertNotNull(map.find("Bob"))
        place(48.8530, 2.3499)
        // The round button over the map, the screen's only unlabelled one, shows both positions.
        (view.parent as ViewGroup).let { root -> (0 until root.childCount).map(root::getChildAt).first { it is ImageView } }.performClick()
        // Both points must share one zoom between 3 and 14, which shows that they fit on the map
        // together.
        mapShows(view, 48.8584 to 2.2945, 48.8530 to 2.3499, zoom = 3..14)
        map.find("К точке")!!.let { it.parent as View }.performClick()
        // After centring on the card's point, the map's tile shows up at zoom 15 alone.
        mapShows(view, 48.8584 to 2.2945, zoom = 15..15)
    }
}
