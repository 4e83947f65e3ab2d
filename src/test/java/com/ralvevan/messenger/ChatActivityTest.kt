/*
 * Exercises ChatActivity against the stub server. Each test has a direct chat between alice and
 * bob, signs in as alice, and opens the screen from that chat's /chats row as the chat list would.
 * The test then drives its views and checks what the server stored through Api. Messages from
 * others are posted straight into the stub or sent with another user's token (asUser). intercept
 * replaces the stub's dispatcher to hold requests on latches or drop connections, for race and
 * failure cases. Checks poll with server.until, because loads, socket events and sends land
 * asynchronously.
 */
package com.ralvevan.messenger

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @get:Rule val server = StubServerRule()
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var alice: String
    private lateinit var bob: String
    private lateinit var direct: String

    /**
     * The ids and the chat come from the stub directly, before alice signs in.
     */
    @Before fun signIn() {
        alice = server.stub.userId("alice")!!; bob = server.stub.userId("bob")!!
        direct = server.stub.directChat(alice, bob)
        server.signIn("alice")
    }

    /** Opens the chat as the chat list does (its /chats row as "chat") and waits for the socket. */
    private fun open(chatId: String = direct): ChatActivity {
        // The chat's row from /chats as alice sees it; first() fails the test when the chat is
        // absent.
        val row = JSONArray(Api.request("/chats")).let { a -> List(a.length(), a::getJSONObject) }.first { it.getString("id") == chatId }
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", row.toString())).setup().get()
        // Waits until the socket is online so the live events a test triggers are not missed.
        server.until { Realtime.connectionState == "online" }
        return screen
    }
    private val ChatActivity.root get() = window.decorView
    private fun ChatActivity.shows(text: String) = root.viewWithText(text) != null
    private fun ChatActivity.composer() = root.tree().filterIsInstance<EditText>().first()
    /**
     * Sets the composer's text and clicks the last child of its parent, which the tests treat as
     * the send button.
     */
    private fun ChatActivity.send(text: String) = composer().let { it.setText(text); (it.parent as ViewGroup).let { bar -> bar.getChildAt(bar.childCount - 1) }.performClick() }
    /**
     * Clicking a message's text opens a dialog; item is then clicked in the latest dialog.
     */
    private fun ChatActivity.menu(message: String, item: String) { root.clickText(message); lastDialog().clickText(item) }
    /** The next activity this screen started: its class, then the [extras] asked for (a JSON one by its "id"). */
    private fun ChatActivity.started(vararg extras: String) = shadowOf(this).nextStartedActivity.let { i ->
        listOf(i.component!!.className) + extras.map { i.extras!!.get(it).let { v -> if (v is String && v.startsWith("{")) JSONObject(v).getString("id") else v } }
    }
    /**
     * Returns what postMessage returns, used below as the message id (it is compared with
     * reply_to_id).
     */
    private fun say(from: String, text: String) = server.stub.postMessage(direct, from, text)
    private fun rows(chatId: String = direct) = JSONArray(Api.request("/chats/$chatId/messages")).let { a -> List(a.length(), a::getJSONObject) }
    private fun chatRow() = JSONObject(Api.request("/chats/$direct"))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Logs in afresh on each call. Users missing from USERS fall back to "<name>-secret-3", the
     * password the tests give carol in addUser.
     */
    private fun token(name: String) = JSONObject(Api.request("/auth/login", "POST", JSONObject().put("username", name).put("password", StubServerRule.USERS[name] ?: "$name-secret-3"))).getString("access_token")
    /** A request made by another user than the app's. */
    private fun asUser(name: String, method: String, path: String, body: JSONObject? = null) = Api.client.newCall(Request.Builder().url(server.stub.base + path)
        .header("Authorization", "Bearer ${token(name)}").method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
    /** Requests whose path contains [part] get [answer] (given the stub's own dispatcher) instead. */
    private fun intercept(part: String, answer: (RecordedRequest, Dispatcher) -> MockResponse) {
        // The current dispatcher is captured before the swap, so other paths still reach it and a
        // second intercept wraps the first.
        val real = server.stub.server.dispatcher
        server.stub.server.dispatcher = object : Dispatcher() {
            // part may match anywhere in the path, query included, e.g. "/messages?limit" or a
            // bare message id.
            override fun dispatch(request: RecordedRequest) = if (part in request.path!!) answer(request, real) else real.dispatch(request)
        }
    }
    /**
     * A new response on each read. The stub drops the connection after reading the request, so the
     * app sees a network failure, not an HTTP error.
     */
    private val cut get() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    @Test fun opensWithCachedRowsThenTheServers() {
        say(bob, "с сервера")
        LocalCache.get(app).saveMessages(direct, listOf(JSONObject().put("id", "old").put("sender_id", bob).put("kind", "text").put("text", "из кэша")))
        val gate = CountDownLatch(1)
        // The stub's dispatch for /messages blocks until the gate opens, so only the cached row
        // can be shown before that.
        intercept("/messages") { request, real -> gate.await(); real.dispatch(request) }
        val screen = open()
        server.until { screen.shows("из кэша") }
        gate.countDown()
        // The server's rows replace the cached ones, so "из кэша" must disappear.
        server.until { screen.shows("с сервера") && !screen.shows("из кэша") }
    }

    @Test fun aMessageThatComesWhileTheListLoadsStaysWhenTheOlderAnswerLands() {
        say(bob, "раз")
        val gate = CountDownLatch(1)
        // The answer is built before "два" exists but held until after it has arrived live. The
        // stale list must not erase it.
        intercept("/messages?limit") { request, real -> real.dispatch(request).also { gate.await() } }
        val screen = open()
        say(bob, "два")
        server.until { screen.shows("два") }
        gate.countDown()
        server.until { screen.shows("раз") }
        assertTrue(screen.shows("два"))
    }

    @Test fun sendsTheComposersTextWithItsMentionsAndNothingWhenEmpty() {
        val screen = open()
        // Whitespace only: this must produce no POST, as the count below checks.
        screen.send("  ")
        screen.send("привет, @bob")
        server.until { screen.shows("привет, @bob") && rows().isNotEmpty() }
        // Drains every recorded request without waiting and counts POSTs to /messages: exactly
        // one.
        assertEquals(1, generateSequence { server.stub.server.takeRequest(0, TimeUnit.SECONDS) }.count { it.method == "POST" && it.path!!.endsWith("/messages") })
        // The mention is stored as a list of usernames.
        assertEquals(listOf("привет, @bob", "[\"bob\"]"), rows().single().let { listOf(it.getString("text"), it.getJSONArray("mentions").toString()) })
    }

    @Test fun liveMessagesShowAtTheBottomAndAreCountedWhileScrolledUp() {
        // Thirty rows make the list taller than the screen, so scrolling to row 0 leaves the
        // bottom.
        repeat(30) { say(bob, "старое $it") }
        val screen = open()
        server.until { screen.shows("старое 29") }
        say(bob, "ты тут?")
        // While the list sits at the bottom, a live message is marked read at once.
        server.until { screen.shows("ты тут?") && chatRow().getInt("unread_count") == 0 }
        screen.root.tree().filterIsInstance<RecyclerView>().first().scrollToPosition(0)
        server.until { screen.bottomButton.visibility == View.VISIBLE }
        say(bob, "новое 1"); say(bob, "новое 2")
        // While scrolled up, new messages raise a counter on the bottom button and stay unread on
        // the server.
        server.until { screen.bottomButton.viewWithText("2") != null }
        assertEquals(2, chatRow().getInt("unread_count"))
        screen.bottomButton.performClick()
        server.until { screen.shows("новое 2") && chatRow().getInt("unread_count") == 0 }
        assertNull(screen.bottomButton.viewWithText("2"))
    }

    @Test fun aQuoteGoesWithItsReplyAndAPlainReplyHasNoRange() {
        val hello = say(bob, "привет, мир")
        val screen = open()
        server.until { screen.shows("привет, мир") }
        // The range 8 to 11 is end-exclusive: in "привет, мир" index 7 is the space, and 8, 9, 10
        // spell "мир".
        screen.adapter.onQuote(rows().single(), "мир", 8, 11)
        assertTrue(screen.shows("«мир»"))
        // Back first drops the pending quote instead of closing the screen.
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertFalse(screen.shows("«мир»") || screen.isFinishing)
        screen.adapter.onQuote(rows().single(), "мир", 8, 11)
        screen.send("да")
        server.until { rows().size == 2 && screen.shows("«мир»") }
        screen.menu("привет, мир", "Ответить")
        screen.send("и ещё")
        server.until { rows().size == 3 }
        // Rows come oldest first: bob's original, then the quoted reply, then the plain reply.
        val (quoted, replied) = rows().drop(1)
        assertEquals(listOf(hello, 8, 11), listOf(quoted.getString("reply_to_id"), quoted.getInt("reply_quote_start"), quoted.getInt("reply_quote_end")))
        // A plain reply carries reply_to_id but no quote range key at all.
        assertEquals(listOf(hello, false), listOf(replied.getString("reply_to_id"), replied.has("reply_quote_start")))
    }

    @Test fun aReactionIsAddedFromTheMenuAndTheSameChipRemovesIt() {
        val message = say(bob, "реагируй")
        val screen = open()
        server.until { screen.shows("реагируй") }
        screen.menu("реагируй", "👍")
        server.until { screen.shows("👍") && rows().single().getJSONArray("my_reactions").toString() == "[\"👍\"]" }
        // Bob reacts through the API, and the reaction must arrive live.
        asUser("bob", "POST", "/chats/messages/$message/reactions", JSONObject().put("emoji", "🔥"))
        server.until { screen.shows("🔥") }
        // Tapping one's own reaction chip removes it, leaving only bob's.
        screen.root.clickText("👍")
        server.until { !screen.shows("👍") }
        val row = rows().single()
        val emoji = row.getJSONArray("reactions").let { a -> List(a.length()) { a.getJSONObject(it).getString("emoji") } }
        assertEquals(listOf("[🔥]", "[]"), listOf(emoji.toString(), row.getJSONArray("my_reactions").toString()))
    }

    @Test fun messageMenuCopiesForwardsPinsAndDeletes() {
        val theirs = say(bob, "чужое")
        say(alice, "моё")
        val screen = open()
        server.until { screen.shows("моё") }
        screen.menu("чужое", "Копировать")
        assertEquals(listOf("чужое", "Скопировано"), listOf(clipboard(), toast()))
        screen.menu("чужое", "Переслать")
        // The ids travel as a JSON array string.
        assertEquals(listOf(ForwardActivity::class.java.name, "[\"$theirs\"]"), screen.started("message_ids"))
        screen.menu("чужое", "Закрепить")
        server.until { rows().first().getBoolean("pinned") }
        screen.root.clickText("чужое")
        // Deleting for everyone is not offered on another user's message.
        assertNull(lastDialog().viewWithText("Удалить у всех"))
        lastDialog().clickText("Удалить у меня")
        server.until { !screen.shows("чужое") && ShadowToast.showedToast("Удалено сообщений: 1") }
        // Bob still sees both messages: the deletion applies to alice only.
        assertEquals(2, JSONArray(asUser("bob", "GET", "/chats/$direct/messages")).length())
        screen.menu("моё", "Удалить у всех")
        // Deleting one's own message for everyone leaves bob one message.
        server.until { !screen.shows("моё") && JSONArray(asUser("bob", "GET", "/chats/$direct/messages")).length() == 1 }
    }

    @Test fun selectedMessagesAreCopiedTogetherAndDeletedWithACountOfFailures() {
        say(alice, "первое")
        val second = say(bob, "второе")
        val screen = open()
        server.until { screen.shows("второе") }
        // The menu starts selection with the first message; tapping the second adds it.
        fun select() { screen.menu("первое", "Выбрать"); screen.root.clickText("второе") }
        select()
        val bar = screen.root.viewWithText("Выбрано: 2")!!.parent as ViewGroup
        // Bar children by position: index 2 copies, index 4 deletes.
        bar.getChildAt(2).performClick()
        // Selected texts are joined with a blank line, in list order.
        assertEquals("первое\n\nвторое", clipboard())
        assertNull(screen.root.viewWithText("Выбрано"))
        select()
        bar.getChildAt(4).performClick()
        assertNull(lastDialog().viewWithText("Удалить у всех"))
        // Only the request carrying the second message's id is cut. One delete succeeds and one
        // fails, and the failed message remains.
        intercept(second) { _, _ -> cut }
        lastDialog().clickText("Удалить у меня")
        server.until { ShadowToast.showedToast("Удалено: 1, не удалось: 1") }
        assertEquals(listOf("второе"), rows().map { it.getString("text") })
    }

    @Test fun aMentionAndAnAvatarOpenProfilesAndTheGroupsTitleItsInfo() {
        server.stub.addUser("carol", "carol-secret-3", "Carol")
        val group = server.stub.groupChat("Команда", alice, listOf(bob))
        server.stub.postMessage(group, bob, "спроси @carol")
        val screen = open(group)
        // The subtitle counts alice and bob, so 2.
        server.until { screen.shows("спроси @carol") && screen.shows("2 участников") }
        val text = screen.root.viewWithText("спроси @carol") as TextView
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        server.until { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(listOf(ProfileActivity::class.java.name, server.stub.userId("carol")), screen.started("user"))
        // The last AvatarView in the tree opens bob's profile with the group's id, as the
        // assertion checks.
        screen.root.tree().filterIsInstance<AvatarView>().last().performClick()
        assertEquals(listOf(ProfileActivity::class.java.name, bob, group), screen.started("user_id", "chat_id"))
        screen.root.clickText("Команда")
        assertEquals(listOf(GroupInfoActivity::class.java.name, group), screen.started("chat"))
    }

    @Test fun inAGroupOwnMessagesTurnReadOnlyOnceEveryMemberHasRead() {
        server.stub.addUser("carol", "carol-secret-3", "Carol")
        val group = server.stub.groupChat("Семья", alice, listOf(bob, server.stub.userId("carol")!!))
        val screen = open(group)
        screen.send("раз"); server.until { rows(group).size == 1 }; screen.send("два")
        // The status mark of each own message: the last space-separated token of any text ending
        // in "✓".
        fun ticks() = screen.root.texts().filter { it.endsWith("✓") }.map { it.substringAfterLast(' ') }
        server.until { ticks() == listOf("✓", "✓") }
        // This listener comes after the screen's, so a read it has seen the screen has taken too.
        val reads = CopyOnWriteArrayList<String>()
        Realtime.add { if (it.optString("event") == "chat.read") reads += it.getJSONObject("data").getString("user_id") }
        // Only bob has read; carol has not, so the single marks must stay.
        asUser("bob", "POST", "/chats/$group/read", JSONObject())
        server.until { bob in reads }
        assertEquals(listOf("✓", "✓"), ticks())
        asUser("carol", "POST", "/chats/$group/read", JSONObject())
        // Every member has read, so both marks turn double.
        server.until { ticks() == listOf("✓✓", "✓✓") }
    }

    @Test fun subtitleShowsThePeerOnlineTypingAndLastSeenAndTypingGoesOut() {
        val screen = open()
        val events = mutableListOf<JSONObject>()
        // A socket as bob. Its listener runs on another thread, hence the synchronized list.
        val bobSocket = Api.client.newWebSocket(Request.Builder().url(server.stub.base.replace("http", "ws") + "/ws").header("Authorization", "Bearer ${token("bob")}").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { synchronized(events) { events += JSONObject(text) } } })
        server.until { screen.shows("в сети") }
        screen.composer().setText("пишу")
        // Typing in the composer sends typing.started carrying alice's id.
        server.until { synchronized(events) { events.any { it.getString("event") == "typing.started" && it.getJSONObject("data").getString("user_id") == alice } } }
        fun bobTyping(event: String) = bobSocket.send(JSONObject().put("event", event).put("data", JSONObject().put("chat_id", direct)).toString())
        bobTyping("typing.start")
        server.until { screen.shows("печатает…") }
        bobTyping("typing.stop")
        // Closing bob's socket takes him offline, and the subtitle turns to last seen today.
        bobSocket.close(1000, null)
        server.until { screen.shows("был(а) сегодня в") }
    }

    @Test fun protectionTurnsOnAtOnceAndOffOnlyAfterConfirmation() {
        val screen = open()
        screen.menu("⋮", "Включить защиту")
        // Enabling needs no confirmation.
        server.until { chatRow().getBoolean("encryption_enabled") && ShadowToast.showedToast("Защита чата включена") }
        screen.menu("⋮", "Отключить защиту")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // Still on: the confirmation dialog has not been accepted yet.
        assertTrue(chatRow().getBoolean("encryption_enabled"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        server.until { !chatRow().getBoolean("encryption_enabled") }
    }

    @Test fun aRefusedSendIsDroppedAndAFailedOneQueuedToSendMessageWorker() {
        val screen = open()
        // A text of 8001 characters is refused and must not stay in the list.
        screen.send("x".repeat(8001))
        server.until { ShadowToast.showedToast("Слишком длинное сообщение") && !screen.shows("xxx") }
        // Only the POST is cut; loads still reach the stub.
        intercept("/chats/$direct/messages") { request, real -> if (request.method == "POST") cut else real.dispatch(request) }
        screen.send("позже")
        server.until { ShadowToast.showedToast("Нет связи — сообщение отправится позже") }
        // WorkManager sees no network on this host, so the work stays queued; its input is what the worker sends.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(SendMessageWorker::class.java.name).get().single()
        var input = Data.EMPTY
        // Read on a worker thread, since Room rejects queries on the main thread.
        thread { input = (WorkManager.getInstance(app) as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input }.join()
        assertEquals(listOf(WorkInfo.State.ENQUEUED, direct, "позже"), listOf(work.state, input.getString("chat_id"), JSONObject(input.getString("payload")!!).getString("text")))
    }

    @Test fun headerOpensThePeersProfileCallsMediaAndMutes() {
        val screen = open()
        // Bob has never been online.
        server.until { screen.shows("был(а) давно") }
        screen.root.clickText("Bob")
        assertEquals(listOf(ProfileActivity::class.java.name, bob, direct), screen.started("user", "chat_id"))
        val header = screen.root.viewWithText("Bob")!!.parent.parent as ViewGroup
        for (video in listOf(false, true)) {
            // Header children by position: 3 starts an audio call, 4 a video one.
            header.getChildAt(if (video) 4 else 3).performClick()
            assertEquals(listOf(CallActivity::class.java.name, direct, bob, "Bob", video), screen.started("chat_id", "target_id", "target_name", "video"))
        }
        screen.menu("⋮", "Медиа, файлы и ссылки")
        assertEquals(listOf(ChatMediaActivity::class.java.name, direct, "Bob"), screen.started("chat_id", "title"))
        // Muting is checked on the server's chat row, as is unmuting below.
        screen.menu("⋮", "Уведомления"); lastDialog().clickText("Выключить навсегда")
        server.until { chatRow().getBoolean("muted") }
        screen.menu("⋮", "Уведомления"); lastDialog().clickText("Включить звук")
        server.until { !chatRow().getBoolean("muted") }
    }
}
