package com.ralvevan.messenger

import android.Manifest
import android.content.Intent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.webrtc.SessionDescription
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    @Test fun outgoingVideoCallCreatesPeerAndSetsOffer() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStub.install()
        Api.init(app)
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val intent = Intent(app, CallActivity::class.java).putExtra("chat_id", "c1").putExtra("target_id", "u2").putExtra("target_name", "Анна").putExtra("video", true)
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        // A test reaches no server for /calls/ice, so the peer is made from an empty server list.
        CallActivity::class.java.getDeclaredMethod("createPeer", JSONArray::class.java).apply { isAccessible = true }.invoke(call, JSONArray())
        val lastOffer = CallActivity::class.java.getDeclaredField("lastOffer").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + 5_000
        while (lastOffer.get(call) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(SessionDescription.Type.OFFER, (lastOffer.get(call) as SessionDescription?)?.type)
    }
}
