/*
 * HomeActivity is tested against the stub server behind StubServerRule, usually signed in as
 * alice. Each test builds the activity and acts through touches, dialogs and Api calls. It then
 * waits with server.until for texts on screen, rows in the ChatAdapter or the server's own state.
 * Main-looper time is advanced by hand with later(), so periodic refreshes run only when a test
 * lets that time pass. Screens that home starts are read back as intents, skipping those of other
 * packages.
 */
package com.ralvevan.messenger

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule val server = StubServerRule()
    /**
     * Getters, so each use reads the rule's and the application's state at that moment; screen
     * follows whichever home was built last.
     */
    private val stub get() = server.stub
    private val app get() = RuntimeEnvironment.getApplication()
    private val alice get() = stub.userId("alice")!!
    private val bob get() = stub.userId("bob")!!
    private lateinit var home: HomeActivity
    private val screen get() = home.window.decorView

    /** Alice opens the home screen; waits until [shown] texts are on it. */
    private fun open(vararg shown: String) {
        server.signIn("alice")
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        server.until { screen.texts().containsAll(shown.toList()) }
    }
    /**
     * Advances the paused main looper by ms, running every task that falls due by then.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Each step gets 300 ms of looper time before the next tap.
     */
    private fun drawer(item: String) { screen.tapExact("☰"); later(300); dialog().tapExact(item); later(300) }
    /**
     * The chat list is the first RecyclerView on screen.
     */
    private fun rows() = (screen.tree().first { it is RecyclerView } as RecyclerView).adapter as ChatAdapter
    /**
     * Reads the chats as the signed-in user sees them on the server.
     */
    private fun serverChats() = JSONArray(Api.request("/chats")).let { a -> List(a.length(), a::getJSONObject) }
    /** The next screen of this app that home opened (the permission prompt is passed over). */
    private fun started(): Intent { var next: Intent? = null; server.until { next = shadowOf(home).nextStartedActivity; next?.component?.packageName == app.packageName }; return next!! }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun cachedRowsShowFirstThenTheServersList() {
        // Bob's message is on the server before home starts.
        stub.postMessage(stub.directChat(alice, bob), bob, "с сервера")
        server.signIn("alice")
        // The cache is filled before the activity exists, so the cached row can be checked right
        // after create().
        LocalCache.get(app).saveChats(listOf(JSONObject().put("id", "old").put("display_title", "Из кэша").put("last_message_at", "2025-01-01T10:00:00Z")))
        val controller = Robolectric.buildActivity(HomeActivity::class.java).create()
        home = controller.get()
        assertEquals(listOf("Из кэша"), rows().snapshot().map { it.optString("display_title") })
        // Once started, the server's list replaces the cached row and is written back to the
        // cache, where the chat with bob is titled Bob.
        controller.start().resume().visible()
        server.until { "с сервера" in screen.texts() }
        assertFalse("Из кэша" in screen.texts())
        assertEquals(listOf("Bob"), LocalCache.get(app).chats().map { it.optString("display_title") })
    }

    @Test fun liveEventsUpdateTheListAndTheTitle() {
        val chat = stub.directChat(alice, bob)
        stub.postMessage(chat, bob, "первое")
        open("первое", "Чаты")
        // Only events run here: the list's own refreshes wait for time that never passes.
        stub.postMessage(chat, bob, "второе")
        server.until { "второе" in screen.texts() }
        // Bob has now sent two messages, and a "2" must be on screen.
        assertTrue("2" in screen.texts())
        // Bob's token comes from a direct login response, so the typing events on this socket come
        // from him.
        val token = JSONObject(Api.request("/auth/login", "POST", JSONObject().put("username", "bob").put("password", StubServerRule.USERS["bob"]))).getString("access_token")
        // The stub's http base is turned into a ws url.
        val socket = Api.client.newWebSocket(Request.Builder().url(stub.base.replace("http", "ws") + "/ws").header("Authorization", "Bearer $token").build(), object : WebSocketListener() {})
        socket.send(JSONObject().put("event", "typing.start").put("data", JSONObject().put("chat_id", chat)).toString())
        server.until { "печатает…" in screen.texts() }
        socket.send(JSONObject().put("event", "typing.stop").put("data", JSONObject().put("chat_id", chat)).toString())
        // After typing.stop, the row shows the last message text again.
        server.until { "второе" in screen.texts() }
        socket.close(1000, null)
    }

    @Test fun draggingAPinnedChatSavesTheOrder() {
        val first = stub.groupChat("Первая", alice, listOf(bob)); val second = stub.groupChat("Вторая", alice, listOf(bob))
        server.signIn("alice")
        listOf(first, second).forEach { Api.request("/chats/$it/pin", "PUT") }
        open("Первая", "Вторая")
        // Climbs from the title's view to the list's direct child, which is the whole row.
        val row = screen.byText("Первая").let { generateSequence<View>(it) { v -> v.parent as View }.first { v -> v.parent is RecyclerView } }
        // The drag starts on the first shown ImageView in the row.
        val pin = row.tree().first { it is ImageView && it.isShown }
        val at = IntArray(2).also(pin::getLocationInWindow)
        val x = at[0] + pin.width / 2f; val y = at[1] + pin.height / 2f
        // Every event uses down time 0 and starts from the centre of that view.
        fun touch(action: Int, dy: Float) = home.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Moves of 0.4, 0.8, 1.2 and 1.6 row heights carry Первая below Вторая.
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, row.height * 0.4f * step)
        // The 5 s refresh lands while the row is held: it must not put the old order back.
        later(5_000); repeat(30) { Thread.sleep(10); later(0) }
        assertEquals(listOf("Вторая", "Первая"), rows().snapshot().map { it.optString("display_title") })
        touch(MotionEvent.ACTION_UP, row.height * 1.6f)
        later(1000) // the row settles, then the order is saved
        // The server's order becomes second, then first, only after the drop.
        server.until { serverChats().map { it.getString("id") } == listOf(second, first) }
    }

    @Test fun longPressMenuPinsUnpinsAndDeletesAChat() {
        stub.postMessage(stub.directChat(alice, bob), bob, "привет")
        open("Bob")
        // Long-presses the nearest long-clickable ancestor of the "Bob" text, then taps the item
        // in the menu dialog.
        fun menu(item: String) { screen.byText("Bob").let { generateSequence<View>(it) { v -> v.parent as View }.first(View::isLongClickable) }.performLongClick(); dialog().tapExact(item) }
        menu("Закрепить чат")
        server.until { rows().snapshot().single().optBoolean("pinned") }
        assertTrue(serverChats().single().optBoolean("pinned"))
        menu("Открепить чат")
        server.until { !rows().snapshot().single().optBoolean("pinned") }
        assertFalse(serverChats().single().optBoolean("pinned"))
        // Deleting needs a second tap to confirm.
        menu("Удалить чат"); dialog().tapExact("Удалить")
        // With no chats left, the placeholder appears.
        server.until { "Здесь появятся ваши чаты" in screen.texts() }
        assertEquals(emptyList<JSONObject>(), serverChats())
    }

    @Test fun searchFindsAUserAndOpensTheProfile() {
        open()
        screen.tapExact("✎")
        // Types a partial name into the field found by its hint.
        screen.byText("Введите полный @username").setText("bo")
        // 300 ms of looper time pass before the results are awaited.
        later(300)
        server.until { screen.texts().containsAll(listOf("Bob", "@bob")) }
        screen.tapExact("Bob")
        val profile = started()
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The profile intent carries bob's user JSON.
        assertEquals(bob, JSONObject(profile.getStringExtra("user")!!).getString("id"))
    }

    @Test fun contactsListShowsLocalNamesElseDisplayNamesAndOpensTheProfile() {
        val carol = stub.addUser("carol", "carol-secret-3", "Carol")
        server.signIn("alice")
        // Bob stays without a local name, while carol gets one.
        Api.request("/contacts/$bob", "POST"); Api.request("/contacts/$carol", "POST"); Api.request("/contacts/$carol", "PATCH", JSONObject().put("local_name", "Кэрри"))
        open()
        drawer("Контакты")
        server.until { screen.texts().containsAll(listOf("Bob", "Кэрри")) }
        // Bob has no local name, so his display name must show, never the text "null".
        assertFalse("null" in screen.texts())
        screen.tapExact("Bob")
        assertEquals(bob, JSONObject(started().getStringExtra("user")!!).getString("id"))
    }

    @Test fun anEmptyListShowsOnePlaceholderUntilTheFirstChatArrives() {
        open("Здесь появятся ваши чаты")
        // Two periodic refreshes (every 5 s) come back with the list still empty.
        repeat(2) { later(5_000); Thread.sleep(300); later(0) }
        // Two empty refreshes must not add a second placeholder.
        assertEquals(1, screen.texts().count { it == "Здесь появятся ваши чаты" })
        stub.postMessage(stub.directChat(alice, bob), bob, "Первое сообщение")
        server.until { "Первое сообщение" in screen.texts() }
        assertFalse("Здесь появятся ваши чаты" in screen.texts())
    }

    @Test fun newGroupNeedsANameAndMembersThenOpensTheChat() {
        server.signIn("alice"); Api.request("/contacts/$bob", "POST")
        open()
        drawer("Новая группа")
        server.until { "Bob" in screen.texts() }
        screen.tapExact("СОЗДАТЬ ГРУППУ")
        // The name is checked before the members.
        assertEquals("Введите название группы", toast())
        screen.byText("Название группы").setText("Семья")
        screen.tapExact("СОЗДАТЬ ГРУППУ")
        assertEquals("Выберите участников", toast())
        // Selecting bob and pressing the button again creates the group.
        screen.tapExact("Bob"); screen.tapExact("СОЗДАТЬ ГРУППУ")
        // The chat screen opened next carries the group's JSON.
        val chat = JSONObject(started().getStringExtra("chat")!!)
        assertEquals("Семья", chat.getString("display_title"))
        val members = JSONArray(Api.request("/chats/${chat.getString("id")}/members"))
        // The creator is a member along with bob.
        assertEquals(setOf(alice, bob), List(members.length()) { members.getJSONObject(it).getString("id") }.toSet())
    }

    @Test fun passwordChangeRefusesAShortOneAndShowsTheServersRefusal() {
        open()
        drawer("Безопасность и выход"); dialog().tapExact("Сменить пароль"); later(0)
        val form = ShadowAlertDialog.getLatestDialog() as AlertDialog
        val change = form.getButton(AlertDialog.BUTTON_POSITIVE)
        fun submit(current: String, next: String) {
            // The form's first EditText takes the current password and the second takes the new
            // one.
            form.window!!.decorView.tree().filterIsInstance<android.widget.EditText>().toList().let { it[0].setText(current); it[1].setText(next) }
            change.performClick()
        }
        // "short" has 5 characters, fewer than the 10 the form demands, so the form refuses it at
        // once with this toast.
        submit("alice-secret-1", "short")
        assertEquals("Введите текущий пароль и новый — не короче 10 символов", toast())
        submit("wrong-secret-1", "new-secret-123")
        // Waits until the button is enabled, then reads the server's refusal.
        server.until { change.isEnabled }
        assertEquals("Неверный текущий пароль", toast())
        submit("alice-secret-1", "new-secret-123")
        // A successful change closes the form.
        server.until { !form.isShowing }
        assertEquals("Пароль изменён", toast())
        // Logging in with the new password is the final check.
        Api.request("/auth/login", "POST", JSONObject().put("username", "alice").put("password", "new-secret-123"))
    }

    @Test fun logOutReturnsToTheLoginForm() {
        open()
        drawer("Безопасность и выход"); dialog().tapExact("Выйти из аккаунта")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued logout work before the token is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(Api.accessToken())
        // The next screen of this app is the login form.
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test fun drawerShowsTheUserAndSwitchesTheTheme() {
        open("Чаты")
        screen.tapExact("☰"); later(300)
        // The drawer shows the name, the username and the online status.
        assertTrue(dialog().texts().containsAll(listOf("Alice", "@alice", "Онлайн")))
        fun themeIcon(res: Int) = dialog().tree().filterIsInstance<ImageView>().firstOrNull { shadowOf(it.drawable).createdFromResId == res }
        (themeIcon(R.drawable.ic_theme_moon)!!.parent as View).performClick()
        assertEquals("dark", AppSettings.theme(app))
        // The content root's background must take this colour at once, without restarting home.
        assertEquals(0xFF17212B.toInt(), ((home.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color)
        // The drawer then offers the sun icon instead.
        assertTrue(themeIcon(R.drawable.ic_theme_sun) != null)
    }

    @Test fun liveLocationBannerStopsAllSharing() {
        val chat = stub.directChat(alice, bob)
        server.signIn("alice")
        // A live location with live_period 900 makes the banner count one chat.
        Api.request("/chats/$chat/messages", "POST", JSONObject().put("kind", "location").put("latitude", 55.75).put("longitude", 37.62).put("live_period", 900))
        open("Геопозиция передаётся в 1 чат")
        screen.tapExact("Остановить")
        server.until { ShadowToast.showedToast("Трансляции остановлены") }
        // A refresh already under way may show the old list once more; the next one reads the server's.
        later(6000)
        // By now more than one 5 s refresh has passed, and the banner must be gone.
        server.until { "Геопозиция передаётся в 1 чат" !in screen.texts() }
        // Stopping also starts the service with this action.
        assertEquals("com.ralvevan.messenger.STOP_ALL_LIVE_LOCATIONS", shadowOf(app).nextStartedService.action)
        // The server must list no active live locations.
        assertEquals(0, JSONArray(Api.request("/chats/live-locations/active")).length())
    }

    @Test fun pushTokenIsUploadedForThisInstallation() {
        open()
        // The token FirebaseMessaging reports in this test environment.
        val token = FirebaseMessaging.getInstance().token.result
        // The stub must store that token for alice under this installation's id.
        server.until { stub.deviceInfo(alice, InstallationIdentity.id(app))?.optString("fcm_token") == token }
    }
}
