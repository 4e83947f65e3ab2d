package com.ralvevan.messenger

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Call signals Realtime holds while its socket is down, what it sends when the socket opens, and when it is open. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    @get:Rule val server = StubServerRule()
    private lateinit var bob: Bob
    private lateinit var route: () -> JSONObject
    private lateinit var alice: String

    @Before fun signIn() {
        server.signIn("alice")
        alice = server.stub.userId("alice")!!; val bobId = server.stub.userId("bob")!!
        val chat = server.stub.directChat(alice, bobId)
        route = { JSONObject().put("chat_id", chat).put("target_user_id", bobId) }
        bob = Bob(server)
    }

    // Offline, each send is queued and starts a connect that opens the socket once the main looper runs.
    private fun send(event: String, call: String, key: String = "n", value: Any = 0) = Realtime.send(event, route().put("call_id", call).put(key, value))

    @Test fun signalSentWhileTheSocketIsDownGoesOutOnReconnect() {
        Realtime.connect()
        server.until { Realtime.connectionState == "online" }
        Realtime.enterBackground()
        assertFalse(send("call.ice", "c1", "candidate", "x"))
        server.until { bob.got("call.ice")?.optString("candidate") == "x" }
    }

    @Test fun latestOfferPerCallIsKeptAndTheQueueHoldsAtMost128() {
        repeat(130) { send("call.ice", "c1", value = it) }
        send("call.offer", "c2", "sdp", "first"); send("call.offer", "c2", "sdp", "second")
        server.until { bob.got("call.offer") != null }
        // 130 candidates keep the last 128; the first offer takes a place and drops one more, the second replaces it.
        assertEquals((3..129).toList(), bob.all("call.ice").map { it.getInt("n") })
        assertEquals(listOf("second"), bob.all("call.offer").map { it.getString("sdp") })
    }

    @Test fun theSocketClosesWhenNoScreenIsVisibleAndOpensWithTheNextOne() {
        // The device's part: the manifest's startup provider, created after boot, attaches ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ralvevan.messenger.androidx-startup")
        fun bobSeesAliceOnline() = bob.all("user.updated").lastOrNull { it.getString("id") == alice }?.getBoolean("online")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("chat", JSONArray(Api.request("/chats")).getJSONObject(0).toString())).setup()
        server.until { Realtime.connectionState == "online" && bobSeesAliceOnline() == true }
        chat.pause().stop()
        server.until { Realtime.connectionState == "offline" && bobSeesAliceOnline() == false }
        chat.restart().resume()
        server.until { Realtime.connectionState == "online" && bobSeesAliceOnline() == true }
        // The process lifecycle is one per sandbox, which later tests share: it is left stopped.
        chat.pause().stop().destroy()
        server.until { ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.CREATED }
    }

    @Test fun comingBackWhileTheFirstConnectIsUnderWayOpensOneSocket() {
        fun bobSeesAliceOnline() = bob.all("user.updated").lastOrNull { it.getString("id") == alice }?.getBoolean("online")
        Realtime.connect(); Realtime.enterBackground(); Realtime.enterForeground()
        // Both attempts' profile requests have answered well before this.
        val settled = System.currentTimeMillis() + 500
        server.until { System.currentTimeMillis() > settled && bobSeesAliceOnline() == true }
        Realtime.enterBackground()
        server.until { bobSeesAliceOnline() == false }
    }

    // Realtime is instrumented so that its clock is Robolectric's, which the test moves on.
    @Config(instrumentedPackages = ["com.ralvevan.messenger.Realtime"])
    @Test fun expiredSignalsAreDropped() {
        send("call.ice", "c3"); send("call.end", "c3")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        server.until { bob.got("call.end") != null }
        assertNull(bob.got("call.ice"))
    }
}
