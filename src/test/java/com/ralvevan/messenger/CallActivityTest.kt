/*
 * Drives CallActivity end to end against the stub server. Bob is a second client with his own
 * socket and WebRTC peer, and he trades offers, answers and ICE candidates through the stub's /ws,
 * while the activity under test speaks as alice. Each test signs alice in, creates her direct chat
 * with Bob and grants microphone and camera before a call opens. place() opens an outgoing call
 * and has Bob answer it or only take its route. The incoming test instead lets the home screen
 * produce the call intent. Every launched controller is destroyed after the test.
 */
package com.ralvevan.messenger

import android.Manifest
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SessionDescription.Type
import org.webrtc.VideoTrack

/** Bob: a raw socket to the stub's /ws (Api and Realtime are alice's) and a peer of the WebRTC stand-in. */
internal class Bob(rule: StubServerRule, video: Boolean = false) {
    /**
     * Every frame Bob receives, in arrival order. It is appended on OkHttp's listener thread and
     * read from the test thread, hence the copy-on-write list.
     */
    val events = CopyOnWriteArrayList<JSONObject>()
    /**
     * Set by onOpen on the socket thread; volatile so the polling in init sees the change.
     */
    @Volatile private var open = false
    /**
     * Chat, call and target ids stamped onto every signal. takeCall or call must fill it first,
     * because reading a missing key from a JSONObject throws.
     */
    private var route = JSONObject()
    // Own candidates go out at once when calling, as the app's caller does; when answering, once the remote
    // description is set: the app's callee listens only after the offer.
    private val held = mutableListOf<JSONObject>()
    /**
     * Stays false while answering until the offer is set as remote description; call() sets it at
     * once.
     */
    private var sendIce = false
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    /**
     * The observer is a dynamic proxy, so only onIceCandidate is handled. Each candidate becomes a
     * call.ice payload that is sent now, or kept in held until sendIce turns true.
     */
    private val peer: PeerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, m, a ->
        if (m.name == "onIceCandidate") (a[0] as IceCandidate).let { c ->
            JSONObject().put("candidate", c.sdp).put("sdp_mid", c.sdpMid).put("sdp_mline_index", c.sdpMLineIndex).let { if (sendIce) signal("call.ice", it) else held += it }
        }
        // The proxy's result for every observer method it is called with.
        null
    } as PeerConnection.Observer).apply {
        // Bob always offers an audio track; the video track is added only when the test asks for
        // video.
        addTrack(factory.createAudioTrack("bob-audio", factory.createAudioSource(MediaConstraints())))
        if (video) addTrack(factory.createVideoTrack("bob-video", factory.createVideoSource(false)))
    }
    private val client = OkHttpClient()
    /**
     * Logs bob in synchronously, so constructing Bob blocks on the stub's login before the socket
     * is opened.
     */
    private val token = JSONObject(client.newCall(Request.Builder().url("${rule.stub.base}/auth/login").post(JSONObject().put("username", "bob")
        .put("password", StubServerRule.USERS["bob"]).toString().toRequestBody()).build()).execute().body!!.string()).getString("access_token")
    /**
     * The socket URL is the stub base with its scheme swapped to ws, authorised with Bob's bearer
     * token.
     */
    private val socket = client.newWebSocket(Request.Builder().url(rule.stub.base.replace("http:", "ws:") + "/ws").header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { open = true }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JSONObject(text).also { events += it }
            // An incoming answer becomes the remote description, which also flushes held
            // candidates; nothing follows it.
            if (event.optString("event") == "call.answer") setRemote(Type.ANSWER, event.getJSONObject("data").getString("sdp")) {}
        }
    })
    /**
     * Blocks construction until the socket is open, so events sent to Bob afterwards are not
     * missed.
     */
    init { rule.until { open } }

    /**
     * The data of the newest event with that name, or null when none has arrived.
     */
    fun got(event: String) = all(event).lastOrNull()
    fun all(event: String) = events.filter { it.optString("event") == event }.map { it.getJSONObject("data") }
    /**
     * Merges the route ids into the given data object itself, then sends {event, data}.
     */
    fun signal(event: String, data: JSONObject = JSONObject()) = socket.send(JSONObject().put("event", event).put("data", data.put("chat_id", route["chat_id"])
        .put("call_id", route["call_id"]).put("target_user_id", route["target_user_id"])).toString())
    /**
     * Replies go back to the caller: the offer's from_user_id becomes Bob's target.
     */
    fun takeCall(offer: JSONObject) { route = JSONObject().put("chat_id", offer["chat_id"]).put("call_id", offer["call_id"]).put("target_user_id", offer["from_user_id"]) }

    /**
     * Bob as callee. The offer is set as remote first, then the answer is created, set as local,
     * and only then sent as call.answer.
     */
    fun answer(offer: JSONObject) {
        takeCall(offer)
        setRemote(Type.OFFER, offer.getString("sdp")) {
            peer.createAnswer(created { d -> peer.setLocalDescription(set { signal("call.answer", JSONObject().put("sdp", d.description).put("sdp_type", "answer")) }, d) }, MediaConstraints())
        }
    }

    /**
     * Bob as caller with the fixed call id "bob-call". The offer is always marked video false, and
     * candidates go out as soon as they appear.
     */
    fun call(chat: String, alice: String) {
        route = JSONObject().put("chat_id", chat).put("call_id", "bob-call").put("target_user_id", alice)
        sendIce = true
        peer.createOffer(created { d -> peer.setLocalDescription(set { signal("call.offer", JSONObject().put("sdp", d.description).put("sdp_type", "offer").put("video", false)) }, d) }, MediaConstraints())
    }

    /**
     * On success it enables sending, resends held candidates in their order, then runs then.
     */
    private fun setRemote(type: Type, sdp: String, then: () -> Unit): Unit = peer.setRemoteDescription(set { sendIce = true; held.forEach { signal("call.ice", it) }; then() }, SessionDescription(type, sdp))
    private fun set(done: () -> Unit) = object : CallActivity.SdpObserverAdapter() { override fun onSetSuccess() = done() }
    private fun created(done: (SessionDescription) -> Unit) = object : CallActivity.SdpObserverAdapter() { override fun onCreateSuccess(description: SessionDescription) = done(description) }
}

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    /**
     * A fresh stub per test.
     */
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<CallActivity>>()
    private lateinit var alice: String
    private lateinit var bobId: String
    private lateinit var chat: String

    @Before fun signIn() {
        server.signIn("alice")
        alice = server.stub.userId("alice")!!; bobId = server.stub.userId("bob")!!
        chat = server.stub.directChat(alice, bobId)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After fun destroy() = started.forEach { it.destroy() }

    /**
     * checkNotNull fails the test when no activity resolves the intent. setup() then takes the
     * activity through its start-up lifecycle.
     */
    private fun open(intent: Intent) = checkNotNull(app.packageManager.resolveActivity(intent, 0)).let { Robolectric.buildActivity(CallActivity::class.java, intent).also { started += it }.setup().get() }
    /**
     * Depth-first: every TextView under this view, in child order.
     */
    private fun View.texts(): List<TextView> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)
    private fun CallActivity.shows(text: String) = window.decorView.texts().any { it.text == text }
    /**
     * Clicks the first child of the label's parent. This relies on each control sitting before its
     * caption in the same group.
     */
    private fun CallActivity.press(label: String) = (window.decorView.texts().first { it.text == label }.parent as ViewGroup).getChildAt(0).performClick()
    /**
     * Reads a private field by reflection; the unchecked cast fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST") private fun <T> CallActivity.field(name: String) = CallActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    /**
     * Advances the main looper by 400 ms, so a finish posted within that delay is counted.
     */
    private fun ended(call: CallActivity) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)).let { call.isFinishing }

    /** Places a call as ProfileActivity does; Bob gets the offer and, unless he rejects, answers it. */
    private fun place(bob: Bob, video: Boolean, answer: Boolean = true): CallActivity {
        // Extras as ProfileActivity sends them.
        val call = open(Intent(app, CallActivity::class.java).putExtra("chat_id", chat).putExtra("target_id", bobId).putExtra("target_name", "Bob").putExtra("video", video))
        server.until { bob.got("call.offer") != null }
        val offer = bob.got("call.offer")!!
        // The offer's SDP holds an m=video line exactly when video was requested.
        assertEquals(video, "m=video" in offer.getString("sdp"))
        // Without an answer Bob only records the route, so he can still reject. With one, the test
        // waits for the connected label.
        if (!answer) bob.takeCall(offer) else bob.answer(offer).also { server.until { call.shows("Соединено") } }
        return call
    }

    @Test fun audioCallConnectsMutesGoesToSpeakerAndHangsUp() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Two devices, so the default route and the switch to the speaker can both be told apart.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        val bob = Bob(server)
        val call = place(bob, video = false)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice?.type)
        call.press("Микрофон")
        // Muting disables the local audio track rather than removing it.
        assertFalse(call.field<AudioTrack>("audioTrack").enabled())
        call.press("Динамик")
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        call.press("Завершить")
        assertTrue(call.isFinishing)
        server.until { bob.got("call.end") != null }
    }

    @Test fun videoCallConnectsTurnsCameraOffAndSwitchesIt() {
        val call = place(Bob(server, video = true), video = true)
        call.press("Камера")
        assertFalse(call.field<VideoTrack>("videoTrack").enabled())
        call.press("Сменить")
        // The switch completes asynchronously, hence polling for frontCamera.
        server.until { !call.field<Boolean>("frontCamera") }
    }

    @Test fun calleeRejects() {
        val bob = Bob(server)
        val call = place(bob, video = false, answer = false)
        // Sent on the route takeCall stored in place().
        bob.signal("call.reject")
        server.until { call.shows("Вызов отклонён") }
        assertTrue(ended(call))
    }

    @Test fun incomingCallIsAcceptedThenTheCallerHangsUp() {
        // Bob's candidates follow his offer at once, before the home screen has opened the incoming screen.
        val home = screen(HomeActivity::class.java)
        // The listener below only sees events once the app's socket is online.
        server.until { Realtime.connectionState == "online" }
        val candidates = CopyOnWriteArrayList<JSONObject>()
        // Records the candidates the app receives before any call screen exists.
        Realtime.add { if (it.optString("event") == "call.ice") candidates += it }
        val bob = Bob(server).apply { call(chat, alice) }
        // The intent the home screen starts for Bob's offer; it carries the offer, read again
        // below.
        val incoming = server.opens(home, CallActivity::class.java)
        // At least one early candidate has reached the app before the call screen is opened.
        server.until { candidates.isNotEmpty() }
        val call = open(incoming)
        assertTrue(call.shows("Bob") && call.shows("Входящий звонок"))
        call.press("Принять")
        server.until { call.shows("Соединено") }
        // The caller resends its offer while it has heard no answer (its copy may have been lost): it is answered again.
        bob.signal("call.offer", JSONObject(incoming.getStringExtra("offer")!!).put("notify", false))
        // One answer for the original offer and one for the resend.
        server.until { bob.all("call.answer").size == 2 }
        bob.signal("call.end")
        server.until { call.shows("Звонок завершён") }
        assertTrue(ended(call))
    }
}
