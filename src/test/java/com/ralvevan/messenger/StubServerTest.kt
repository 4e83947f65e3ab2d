/*
 * Exercises the stub server and the app's Api together. It checks a login followed by an
 * authenticated call, and the error text of a refused login. It also checks the refresh-and-retry
 * path for an expired token, and a message going from one user's request to the other's realtime
 * socket. The rule starts a fresh server with alice and bob for each test.
 */
package com.ralvevan.messenger

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @get:Rule val server = StubServerRule()

    @Test fun signInThenCallNeedingTheToken() {
        server.signIn("alice")
        assertEquals("alice", JSONObject(Api.request("/users/me")).getString("username"))
    }

    @Test fun refusedPasswordShowsServersDetail() {
        val error = assertThrows(IllegalStateException::class.java) {
            Api.request("/auth/login", "POST", JSONObject().put("username", "alice").put("password", "wrong-password"))
        }
        // The exception message is the server's detail text as is.
        assertEquals("Неверный логин или пароль", error.message)
    }

    @Test fun expiredAccessTokenIsRefreshedOnceAndRetried() {
        server.signIn("alice")
        server.stub.expireAccessTokens()
        // Drains what was recorded so far (the sign-in), so only the next call's traffic is
        // inspected.
        while (server.stub.server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        assertEquals("alice", JSONObject(Api.request("/users/me")).getString("username"))
        val paths = generateSequence { server.stub.server.takeRequest(0, TimeUnit.SECONDS)?.path?.removePrefix(StubServer.PREFIX) }.toList()
        // The expired token fails the first call, then come one refresh and one retry; a second
        // refresh or retry would lengthen this list.
        assertEquals(listOf("/users/me", "/auth/refresh", "/users/me"), paths)
    }

    @Test fun messageFromOneUserReachesTheOthersSocket() {
        server.signIn("bob")
        val alice = server.stub.userId("alice")!!
        // Bob creates the direct chat, so both users are its members.
        val chat = JSONObject(Api.request("/chats/direct", "POST", JSONObject().put("user_id", alice))).getString("id")
        val events = mutableListOf<JSONObject>()
        val listener: (JSONObject) -> Unit = { events += it }
        Realtime.add(listener)
        Realtime.connect()
        // The socket connects while bob is signed in.
        server.until { Realtime.connectionState == "online" }
        // Alice then posts through the Api while the already-open socket keeps listening.
        server.signIn("alice")
        Api.request("/chats/$chat/messages", "POST", JSONObject().put("kind", "text").put("text", "привет").put("client_message_id", "c1"))
        server.until { events.any { it.optString("event") == "message.created" } }
        Realtime.remove(listener)
        val message = events.first { it.optString("event") == "message.created" }.getJSONObject("data")
        // The event names alice as sender and carries the chat created above.
        assertEquals(listOf("привет", alice, chat), listOf(message.getString("text"), message.getString("sender_id"), message.getString("chat_id")))
    }
}
