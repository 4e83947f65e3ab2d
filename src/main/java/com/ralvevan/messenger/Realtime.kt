/*
 * Keeps one authenticated WebSocket to the server and hands each incoming JSON message and each
 * connection state change to the registered listeners on the main thread. connect() makes a
 * blocking request on a worker thread and then opens the socket from the main looper. When the
 * socket is lost while in the foreground, lost() schedules reconnects with backoff. Unsent call
 * signals carry an expiry time. enterBackground() and close() cancel pings and reconnects and drop
 * the socket, and close() also empties the signal queue.
 */
package com.ralvevan.messenger

import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object Realtime {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<(JSONObject) -> Unit>()
    private var socket: WebSocket? = null
    private var connecting = false
    private var foreground = true
    private var retry = 0
    @Volatile var connectionState = "offline"
        private set
    private data class PendingSignal(val event: String, val callId: String, val payload: String, val expiresAt: Long)

    // Call signals that could not be sent while offline; flushed on the next open socket.
    private val pendingSignals = ArrayDeque<PendingSignal>()
    fun add(listener: (JSONObject) -> Unit) {
        listeners.add(listener)
        /**
         * A new listener at once gets the current state as an event such as connection.online,
         * posted to the main thread.
         */
        main.post { listener(JSONObject().put("event", "connection.$connectionState")) }
    }

    fun remove(listener: (JSONObject) -> Unit) {
        listeners.remove(listener)
    }

    @Synchronized
    fun connect() {
        foreground = true
        // Only one socket or attempt exists at a time, so a repeat call just marks the app as
        // foreground.
        if (socket != null || connecting) return
        // Without an access token nothing starts and no state change is dispatched.
        if (Api.accessToken() == null) return
        connecting = true
        connectionState = "connecting"
        dispatch(JSONObject().put("event", "connection.connecting"))
        thread {
            // The result of this request is ignored, failures included, and the socket is opened
            // after it either way.
            runCatching { Api.request("/users/me") }
            main.post {
                // Going to the background during the request cancels this attempt, and so does a
                // socket that another attempt opened meanwhile.
                if (!foreground || socket != null) {
                    connecting = false
                    return@post
                }
                val token = Api.accessToken() ?: run {
                    connecting = false
                    return@post
                }
                val url = Api.BASE.replace("https://", "wss://").replace("http://", "ws://") + "/ws"
                socket = Api.client.newWebSocket(Request.Builder().url(url).header("Authorization", "Bearer $token").build(),
                    object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            connecting = false
                            retry = 0
                            connectionState = "online"
                            val now = System.currentTimeMillis()
                            synchronized(pendingSignals) {
                                while (pendingSignals.isNotEmpty()) {
                                    val pending = pendingSignals.removeFirst()
                                    // The queue is drained oldest first, and expired signals are
                                    // discarded instead of sent.
                                    if (pending.expiresAt > now) webSocket.send(pending.payload)
                                }
                            }

                            // Removing before posting keeps a single ping loop when one was
                            // already scheduled.
                            main.removeCallbacks(ping)
                            main.post(ping)
                            dispatch(JSONObject().put("event", "connection.online"))
                        }

                        override fun onMessage(webSocket: WebSocket, text: String) {
                            // Text that does not parse as a JSON object is dropped silently.
                            runCatching { JSONObject(text) }.getOrNull()?.let(::dispatch)
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) = lost(webSocket)

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                            lost(webSocket)
                    })
            }
        }
    }

    @Synchronized
    private fun lost(webSocket: WebSocket) {
        // The field is cleared only while it still holds this socket, so a late callback from an
        // older socket leaves a newer one in place.
        if (socket === webSocket) socket = null
        connecting = false
        connectionState = "offline"
        main.removeCallbacks(ping)
        dispatch(JSONObject().put("event", "connection.offline"))
        // In the background no reconnect is scheduled, and enterForeground() starts the next
        // attempt.
        if (!foreground) return
        // The delay doubles per attempt from 1 s: retry 0 gives 1000 ms, retry 4 gives 16000 ms,
        // and retry 5 or more gives 32000 capped to 30000 ms. onOpen resets retry to 0.
        val delay = minOf(30_000L, 1_000L shl retry.coerceAtMost(5))
        retry++
        main.removeCallbacks(reconnect)
        main.postDelayed(reconnect, delay)
    }

    fun send(event: String, data: JSONObject = JSONObject()): Boolean {
        val payload = JSONObject().put("event", event).put("data", data).toString()
        // Fails when there is no socket or when the socket refuses the message.
        if (socket?.send(payload) == true) return true
        if (event.startsWith("call.")) {
            val callId = data.optString("call_id")
            if (callId.isNotBlank()) {
                synchronized(pendingSignals) {
                    // For these four events only the newest signal per call is kept, while other
                    // call events pile up.
                    if (event in setOf("call.offer", "call.answer", "call.end", "call.reject")) {
                        pendingSignals.removeAll { it.event == event && it.callId == callId }
                    }
                    // Evicts the oldest entries so the queue never holds more than 128.
                    while (pendingSignals.size >= 128) pendingSignals.removeFirst()
                    pendingSignals.addLast(PendingSignal(event, callId, payload,
                        System.currentTimeMillis() + if (event in setOf("call.end", "call.reject")) 60_000L else 20_000L))
                }
            }
            // Any failed call event starts a connect attempt, even one without a call_id that was
            // not queued.
            connect()
        }
        // Returns false even when the signal was queued.
        return false
    }

    fun dropCall(callId: String) {
        // Removes every queued signal for the call, whatever its event.
        synchronized(pendingSignals) { pendingSignals.removeAll { it.callId == callId } }
    }

    fun enterForeground() {
        foreground = true
        connect()
    }

    fun enterBackground() {
        foreground = false
        main.removeCallbacks(reconnect)
        main.removeCallbacks(ping)
        // socket is set to null right away, so the later close callback leaves the field alone,
        // dispatches offline and, being in the background, schedules no reconnect.
        socket?.close(1000, "background")
        socket = null
        connecting = false
        connectionState = "offline"
    }

    fun close() {
        foreground = false
        main.removeCallbacks(reconnect)
        main.removeCallbacks(ping)
        socket?.close(1000, "logout")
        socket = null
        connecting = false
        connectionState = "offline"
        // Unlike going to the background, logging out also discards queued call signals.
        synchronized(pendingSignals) { pendingSignals.clear() }
    }

    private fun dispatch(event: JSONObject) {
        main.post {
            // runCatching keeps one throwing listener from stopping the others.
            for (listener in listeners) runCatching { listener(event) }
        }
    }

    private val reconnect = Runnable { connect() }
    private val ping = object : Runnable {
        override fun run() {
            socket?.send(JSONObject().put("event", "ping").put("data", JSONObject()).toString())
            // The ping repeats every 25 s and stops once socket is null.
            if (socket != null) main.postDelayed(this, 25_000)
        }
    }
}
