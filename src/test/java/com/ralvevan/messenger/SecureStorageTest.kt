/*
 * Checks on-device secret storage backed by a stubbed Android keystore. It covers a session store
 * that persists across new instances and can drop single keys or everything, and a cache cipher
 * that returns null instead of text for altered or non-Base64 input. It also covers peer-key pins
 * that refuse a changed key once their stored record is unreadable.
 */
package com.ralvevan.messenger

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every test here relies on the keystore stub, so it is installed before each one.
     */
    @Before fun device() = AndroidKeyStoreStub.install()

    @Test fun sessionSurvivesRestartAndClears() {
        SecureSession(context).apply { put("access", "a1"); put("user", "{}") }
        // A fresh instance reads from storage, so seeing "a1" here proves the value was persisted,
        // not just held in memory.
        val again = SecureSession(context)
        assertEquals("a1", again.get("access"))
        again.remove("access")
        assertNull(again.get("access"))
        // The result of clear() is checked through yet another instance, so nothing held by
        // `again` can hide a leftover "user".
        again.clear()
        assertNull(SecureSession(context).get("user"))
    }

    @Test fun cipherRoundTripsAndRefusesTamperedOrForeignData() {
        val sealed = SecureCacheCipher.encrypt("привет")
        assertEquals("привет", SecureCacheCipher.decrypt(sealed))
        // Bumping the last byte changes the sealed payload, and decrypt must then give null rather
        // than altered text.
        val bytes = android.util.Base64.decode(sealed, android.util.Base64.NO_WRAP).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(SecureCacheCipher.decrypt(android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)))
        assertNull(SecureCacheCipher.decrypt("not base64 at all"))
    }

    @Test fun peerPinsThatCannotBeReadBlockAChangedKey() {
        // The first key seen for this peer gets pinned.
        E2eePeerPins.requireTrusted(context, "sender:d1", "key-1")
        // Replaces the stored pins with unparsable text; commit() writes synchronously, so the
        // next call sees it.
        context.getSharedPreferences("ralvevan_e2ee_peer_pins", Context.MODE_PRIVATE).edit().putString("protected_pins_v1", "damaged").commit()
        // With the pins unreadable, a different key is not taken as new: the call throws.
        assertThrows(IllegalStateException::class.java) { E2eePeerPins.requireTrusted(context, "sender:d1", "key-2") }
    }
}
