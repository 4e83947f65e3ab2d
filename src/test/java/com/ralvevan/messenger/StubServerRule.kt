package com.ralvevan.messenger

import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.StubServer

/** The stub server on 127.0.0.1 with alice and bob, the app's Api pointed at it; stopped after the test. */
class StubServerRule : ExternalResource() {
    lateinit var stub: StubServer

    override fun before() {
        AndroidKeyStoreStub.install()
        stub = StubServer().start()
        System.setProperty("ralvevan.api.base", stub.base)
        USERS.forEach { (name, password) -> stub.addUser(name, password, name.replaceFirstChar(Char::uppercase)) }
        Api.init(RuntimeEnvironment.getApplication())
    }

    /** Also drops the socket's listeners: the test's screens are never destroyed, and would hear the next test's server. */
    override fun after() {
        Realtime.close(); Api.logout(); stub.shutdown(); System.clearProperty("ralvevan.api.base")
        (Realtime::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(Realtime) as MutableSet<*>).clear()
    }

    /** Signs in through the app's Api, as the login screen does. */
    fun signIn(username: String) = Api.saveAuth(JSONObject(Api.request("/auth/login", "POST",
        JSONObject().put("username", username).put("password", USERS.getValue(username)))))

    /**
     * Runs the main looper (where Realtime delivers) until [done] holds, for at most 10 s; its clock
     * moves on with the wait, as a device's does, so delayed work such as a reconnect runs too.
     */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    }

    companion object { val USERS = mapOf("alice" to "alice-secret-1", "bob" to "bob-secret-22") }
}
