/*
 * ChatAdapter is tested on bare JSONObject rows, read back through snapshot(), with no server or
 * activity involved. One test checks that drag moves are accepted only between pinned rows, and
 * that an accepted move reorders both pinnedIds() and the full list. The other feeds two realtime
 * message events and checks the preview, the timestamp, the unread count and the row's position.
 */
package com.ralvevan.messenger

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MessengerApp is not in the build yet, so the plain Application hosts these tests.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatAdapterTest {
    /**
     * Rows start with unread_count 0, so one incoming message shows as 1.
     */
    private fun chat(id: String, pinned: Boolean = false) = JSONObject().put("id", id).put("pinned", pinned).put("unread_count", 0)
    private fun ChatAdapter.ids() = snapshot().map { it.optString("id") }

    @Test fun onlyPinnedRowsMoveAndOnlyAmongThemselves() {
        val adapter = ChatAdapter(mutableListOf(chat("p1", true), chat("p2", true), chat("u1"), chat("u2")), {})
        // Rows 0 and 1 are pinned and 2 and 3 are not, so three moves are refused: crossing that
        // border (1 to 2), moving between unpinned rows (2 to 3) and a target past the end (4).
        assertFalse(adapter.canMove(1, 2)); assertFalse(adapter.canMove(2, 3)); assertFalse(adapter.canMove(0, 4))
        assertFalse(adapter.move(2, 0))
        assertTrue(adapter.move(0, 1))
        assertEquals(listOf("p2", "p1"), adapter.pinnedIds())
        assertEquals(listOf("p2", "p1", "u1", "u2"), adapter.ids())
    }

    @Test fun realtimeMessageUpdatesPreviewUnreadAndOrder() {
        val adapter = ChatAdapter(mutableListOf(chat("p1", true), chat("u1"), chat("u2")), {})
        adapter.applyRealtimeMessage(JSONObject().put("chat_id", "u2").put("sender_id", "other").put("kind", "text").put("text", "привет").put("created_at", "2025-01-02T10:00:00Z"), "me")
        val u2 = adapter.snapshot()[1]
        // A new message lifts u2 above u1 but not above the pinned p1.
        assertEquals(listOf("p1", "u2", "u1"), adapter.ids())
        assertEquals("привет", u2.optString("last_message_preview")); assertEquals("2025-01-02T10:00:00Z", u2.optString("last_message_at")); assertEquals(1, u2.optInt("unread_count"))
        // My own photo: the kind's label, no unread, and u1 goes back above u2.
        adapter.applyRealtimeMessage(JSONObject().put("chat_id", "u1").put("sender_id", "me").put("kind", "image").put("created_at", "2025-01-02T10:01:00Z"), "me")
        val u1 = adapter.snapshot()[1]
        assertEquals(listOf("p1", "u1", "u2"), adapter.ids())
        assertEquals("Фото", u1.optString("last_message_preview")); assertEquals(0, u1.optInt("unread_count"))
    }
}
