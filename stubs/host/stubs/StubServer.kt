// Stand-in for the messenger's own server, which cannot be had here: the REST API under Api.BASE
// and the WebSocket at <BASE>/ws, written from the app's calls. It keeps everything in memory and
// does the real work (checked passwords, expiring and refreshed tokens, chats, messages, files,
// events pushed to the members of the chat concerned). okhttp's mockwebserver serves HTTP and the
// socket. Start it with StubServer().start(), point the app at `base` (JVM property
// ralvevan.api.base) and shutdown() it at the end.
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all accounts, tokens, chats, messages, files and open sockets in the maps below, all
 * guarded by `lock`. HTTP requests arrive on mockwebserver's threads and socket callbacks on
 * okhttp's, so every read or write of this state goes through `synchronized(lock)`. The lock is
 * reentrant, so seeding helpers such as addUser can be called from inside a request.
 */
class StubServer {
    val server = MockWebServer()
    /**
     * Set by start(); fileUrl and every user or chat JSON that carries a URL read it, so those
     * throw the lateinit error until start() has run.
     */
    lateinit var base: String
        private set
    /** Lifetime of an access token; expireAccessTokens() ends every current one at once. */
    var accessTtlMs = 15 * 60_000L
    /**
     * A pending request older than this reads as expired on its next status check and no longer
     * reserves its username in taken(); the default is 604,800,000 ms, seven days.
     */
    var registrationTtlMs = 7 * 24 * 3600_000L

    /**
     * `avatars` holds file ids newest first, and the first is the current avatar. `contacts` maps
     * a contact's id to the viewer's local name, or null when none was set. `pinned` holds chat
     * ids in display order.
     */
    class User(val id: String, val username: String, var password: String, var displayName: String, val role: String) {
        var bio = ""; var statusText = ""; var statusEmoji = ""; var privacy = "everyone"; var lastSeen: Long? = null
        val avatars = mutableListOf<String>()
        val contacts = LinkedHashMap<String, String?>()
        val pinned = mutableListOf<String>()
    }
    /**
     * `expires` is mutable so expireAccessTokens() can set it to 0, which authed() then rejects.
     */
    class Token(val userId: String, var expires: Long)
    /**
     * `body` is a copy of the request, password included, because approval creates the account
     * from it; `status` goes from pending to approved, rejected or expired.
     */
    class Registration(val id: String, val token: String, val body: JSONObject, val created: Long) { var status = "pending"; var reason = "" }
    class Attachment(val id: String, val owner: String, val name: String, val type: String, val bytes: ByteArray, val public: Boolean)
    /**
     * Stored under the key "<userId>/<installationId>"; `keys` stays null until PUT /devices/e2ee
     * and is what bundles() hands out.
     */
    class Device(val userId: String, val installationId: String) { var info = JSONObject(); var keys: JSONObject? = null; var e2ee = false }
    /**
     * `pair` holds both user ids of a direct chat and never changes, while `members` can shrink
     * when someone leaves and grow again when they are re-added. `read` maps a user to the highest
     * message seq they have read; `muted` maps a user to an end time in ms, with Long.MAX_VALUE
     * meaning for ever.
     */
    class Chat(val id: String, val kind: String, var title: String?, val creatorId: String, val pair: List<String>, val created: Long) {
        val members = LinkedHashSet<String>(); var avatar: String? = null; var encryption = false
        val read = HashMap<String, Long>(); val muted = HashMap<String, Long>()
    }
    /**
     * `seq` comes from one counter shared by all chats, so it orders messages across the whole
     * server. `json` is the stored form that msgJson copies and enriches; `hiddenFor` holds users
     * who deleted the message only for themselves.
     */
    class Msg(val id: String, val chat: Chat, val senderId: String, val seq: Long, val json: JSONObject, val created: Long) {
        val attachments = mutableListOf<String>(); var pinned = false
        val hiddenFor = HashSet<String>(); val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
    }
    /**
     * Thrown through fail(); serve() turns it into a response with this status code and a
     * {"detail"} body.
     */
    private class Fail(val code: Int, val detail: String) : Exception(detail)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()
    /**
     * Maps an access token to its owner and expiry; the `refresh` map below maps a refresh token
     * to a user id and loses the entry on use.
     */
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, String>()
    private val registrations = LinkedHashMap<String, Registration>()
    private val files = HashMap<String, Attachment>()
    private val devices = LinkedHashMap<String, Device>()
    private val chats = LinkedHashMap<String, Chat>()
    private val messages = LinkedHashMap<String, Msg>()
    /**
     * Open sockets per user id; a non-empty list is what userJson reports as online.
     */
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    /**
     * Event texts queued for a user whose upgrade answer has gone out but whose socket has not
     * opened yet; onOpen flushes them.
     */
    private val opening = HashMap<String, MutableList<String>>()
    /**
     * Last message seq handed out; only send() raises it, under the lock.
     */
    private var seq = 0L

    /**
     * The dispatcher is set before the server starts, so no request can meet mockwebserver's
     * default queue. Port 0 takes any free port, and `base` includes PREFIX, which is the root the
     * app must use.
     */
    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}$PREFIX"
        return this
    }

    /** The value for the tile URL setting (ralvevan.tiles.url): plain tiles at <tilesUrl>/z/x/y.png. */
    val tilesUrl get() = "http://127.0.0.1:${server.port}/tiles"

    fun shutdown() {
        // Each open socket is closed with code 1001 and the map emptied under the lock before the
        // HTTP server stops.
        synchronized(lock) { sockets.values.flatten().forEach { it.close(1001, "server stopped") }; sockets.clear() }
        server.shutdown()
    }

    // --- Seeding (the start command and tests) -------------------------------------------------

    fun addUser(username: String, password: String, displayName: String, role: String = "user"): String = synchronized(lock) {
        // Unlike register(), this takes the username as given, with no format or uniqueness check.
        User(newId(), username, password, displayName, role).also { users[it.id] = it }.id
    }
    /**
     * Exact, case-sensitive match; the first user in insertion order wins.
     */
    fun userId(username: String): String? = synchronized(lock) { users.values.firstOrNull { it.username == username }?.id }
    /**
     * An unknown user or chat id makes getValue throw NoSuchElementException here, not a Fail,
     * because these helpers run outside serve().
     */
    fun directChat(userId: String, peerId: String): String = synchronized(lock) { direct(users.getValue(userId), peerId).id }
    fun groupChat(title: String, creator: String, members: List<String>): String = synchronized(lock) { group(users.getValue(creator), title, members).id }
    fun postMessage(chatId: String, senderId: String, text: String): String = synchronized(lock) {
        send(users.getValue(senderId), chats.getValue(chatId), JSONObject().put("kind", "text").put("text", text)).id
    }
    /**
     * Refresh tokens are untouched, so the app's next request gets 401 and can still recover
     * through POST /auth/refresh.
     */
    fun expireAccessTokens() = synchronized(lock) { access.values.forEach { it.expires = 0 } }
    /** The body of the last POST /devices from this user's installation, or null. */
    fun deviceInfo(userId: String, installationId: String): JSONObject? = synchronized(lock) { devices["$userId/$installationId"]?.info }
    /** A message of [kind] ("image", "video_note"...) whose attachments the sender uploaded with these contents. */
    fun postFiles(chatId: String, senderId: String, kind: String, contents: List<ByteArray>): String = synchronized(lock) {
        // The files belong to the sender and are not public, so send() accepts them and only chat
        // members can fetch them; the content type is image/jpeg for "image" and video/mp4 for any
        // other kind.
        val ids = contents.map { bytes -> Attachment(newId(), senderId, "$kind.bin", if (kind == "image") "image/jpeg" else "video/mp4", bytes, false).also { files[it.id] = it }.id }
        send(users.getValue(senderId), chats.getValue(chatId), JSONObject().put("kind", kind).put("attachment_ids", JSONArray(ids))).id
    }

    // --- HTTP ----------------------------------------------------------------------------------

    private inner class Call(val request: RecordedRequest) {
        val url = request.requestUrl!!
        /**
         * Requests outside PREFIX keep their full path and so match no route, ending in 404.
         */
        val path = url.encodedPath.removePrefix(PREFIX)
        /**
         * For example, "POST /messenger/api/v1/chats/c1/read" gives "POST /chats/c1/read", which
         * is the form the patterns in route() are written in.
         */
        val line = "${request.method} $path"
        /**
         * The body is cloned so reading it leaves the recorded request intact; both the JSON view
         * and the multipart reader work from these bytes.
         */
        val bytes: ByteArray = request.body.clone().readByteArray()
        /**
         * Parsed on first use; a body that is not a JSON object, such as multipart or empty,
         * becomes an empty object, so every field reads as absent.
         */
        val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() } }
        var args = listOf<String>()
        /**
         * Authentication runs only when a route first touches `me`, so login, refresh and
         * registration need no token; its Fail is thrown inside serve's try and becomes a 401.
         */
        val me: User by lazy { authed(request) }

        fun on(pattern: String): Boolean {
            val want = pattern.split('/'); val have = line.split('/')
            if (want.size != have.size) return false
            if (want.indices.any { want[it] != "*" && want[it] != have[it] }) return false
            args = want.indices.filter { want[it] == "*" }.map { have[it] }
            return true
        }
        fun query(name: String) = url.queryParameter(name)
        /**
         * A JSON null gives "" here rather than optString's "null"; for example, {"title": null}
         * reads as an empty title.
         */
        fun str(name: String) = body.optString(name).takeUnless { body.isNull(name) }.orEmpty()
        fun file(): Triple<String, String, ByteArray> {
            // The boundary is taken from the Content-Type parameter with surrounding quotes
            // stripped; without one the request fails with 400.
            val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
            if (boundary.isEmpty()) fail(400, "Ожидался multipart/form-data")
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    // The leading \b keeps the filename attribute from matching, since "name"
                    // inside "filename" has no word boundary before it. The first part whose form
                    // field is named file is used; a missing filename becomes "file" and a missing
                    // content type application/octet-stream.
                    if (Regex("""\bname="?file"?""").containsMatchIn(disposition)) {
                        val name = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "file"
                        return Triple(name, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                    }
                }
            }
            // Reached when no part is named file; fail() returns Nothing, which satisfies the
            // declared return type.
            fail(400, "Нет части file")
        }
    }

    /**
     * The order matters: a response from UpdateFeed.serve, then map tiles, go out before the lock
     * is taken and without authentication. Every other request runs under the lock, first ends
     * live locations whose time is up, so expiry needs no timer, and answers the socket upgrade
     * and raw file content itself, because neither is JSON.
     */
    private fun serve(request: RecordedRequest): MockResponse {
        UpdateFeed.serve(request)?.let { return it }
        // Matched against the whole raw path without PREFIX, so only /tiles/<z>/<x>/<y>.png is
        // served this way.
        Regex("""/tiles/(\d+)/(\d+)/(\d+)\.png""").matchEntire(request.requestUrl?.encodedPath.orEmpty())?.let { t ->
            return tile(t.groupValues.drop(1).map(String::toInt))
        }
        return synchronized(lock) {
            try {
                endLiveLocations()
                val call = Call(request)
                // Touching call.me here means an upgrade without a valid Bearer token is refused
                // with 401.
                if (call.on("GET /ws")) return@synchronized upgrade(call.me)
                if (call.on("GET /attachments/*/content")) {
                    val file = content(call, call.args[0])
                    return@synchronized MockResponse().setHeader("Content-Type", file.type).setBody(Buffer().write(file.bytes))
                }
                // route() returns a JSONObject or a JSONArray, and toString() gives the JSON text
                // of either.
                val result = route(call)
                MockResponse().setHeader("Content-Type", "application/json").setBody(result.toString())
            } catch (e: Fail) {
                MockResponse().setResponseCode(e.code).setHeader("Content-Type", "application/json").setBody(JSONObject().put("detail", e.detail).toString())
            }
        }
    }

    /**
     * Patterns are tried top to bottom and the first match wins, so fixed segments must come
     * before a '*' in the same position; anything unmatched is a 404 that names the request line.
     */
    private fun route(c: Call): Any = when {
        // Auth
        c.on("POST /auth/login") -> {
            // Username and password are compared exactly, case included; each login issues a new
            // pair of tokens and leaves earlier ones valid.
            val user = users.values.firstOrNull { it.username == c.str("username") && it.password == c.str("password") }
                ?: fail(401, "Неверный логин или пароль")
            issue(user)
        }
        c.on("POST /auth/refresh") -> {
            // remove() makes a refresh token single-use: a second refresh with the same one gets
            // 401. If the account has been deleted meanwhile, the token is still used up.
            val userId = refresh.remove(c.str("refresh_token")) ?: fail(401, "Сессия истекла, войдите снова")
            issue(users[userId] ?: fail(401, "Аккаунт удалён"))
        }
        c.on("POST /auth/registration-requests") -> register(c)
        c.on("POST /auth/registration-requests/status") -> {
            // The id and status token must both match; a wrong token gets the same 404 as an
            // unknown id.
            val r = registrations[c.str("request_id")]?.takeIf { it.token == c.str("status_token") } ?: fail(404, "Заявка не найдена")
            // Expiry is applied only when the status is read and is then final; for example, a
            // request made eight days ago with the default seven-day TTL reads as expired.
            if (r.status == "pending" && now() - r.created > registrationTtlMs) r.status = "expired"
            // An empty reason is sent as JSON null.
            JSONObject().put("status", r.status).put("username", r.body.optString("username")).put("rejection_reason", r.reason.ifEmpty { null } ?: JSONObject.NULL)
        }
        // The owner's decision on a request: {username, approved, rejection_reason?}; admins only.
        c.on("POST /auth/registration-requests/decision") -> decide(c)
        c.on("POST /auth/change-password") -> {
            // The current password is checked first, giving 403, then the new one's length, giving
            // 400; tokens already issued stay valid after the change.
            if (c.me.password != c.str("current_password")) fail(403, "Неверный текущий пароль")
            if (c.str("new_password").length < 10) fail(400, "Пароль должен содержать минимум 10 символов")
            c.me.password = c.str("new_password"); JSONObject().put("ok", true)
        }
        c.on("POST /auth/delete-account") -> deleteAccount(c)
        // Users and contacts
        c.on("GET /users/me") -> userJson(c.me, c.me)
        c.on("PATCH /users/me") -> editMe(c)
        c.on("GET /users/search") -> {
            // Trimmed, stripped of one leading '@' and lowercased. An empty query is contained in
            // every name, so it lists every other user up to the first 50.
            val q = c.query("q").orEmpty().trim().removePrefix("@").lowercase()
            // Others by part of a name; oneself only by the whole username (a scan of one's own QR code).
            JSONArray(users.values.filter { if (it === c.me) it.username.lowercase() == q else it.username.lowercase().contains(q) || it.displayName.lowercase().contains(q) }.take(50).map { userJson(it, c.me) })
        }
        c.on("POST /users/me/avatar") -> {
            // The upload goes to the front of the list and so becomes avatar_url; it is public, so
            // any caller can fetch it.
            c.me.avatars.add(0, store(c, public = true).id); userChanged(c.me); userJson(c.me, c.me)
        }
        c.on("DELETE /users/me/avatars/*") -> {
            // Only ids in the caller's own list are accepted, and the file is dropped from the
            // store as well, so its URL answers 404 afterwards.
            if (!c.me.avatars.remove(c.args[0])) fail(404, "Аватар не найден")
            files.remove(c.args[0]); userChanged(c.me); userJson(c.me, c.me)
        }
        // Comes after /users/me and /users/search, which have the same number of segments and
        // would otherwise be read as ids.
        c.on("GET /users/*") -> userJson(user(c.args[0]), c.me)
        c.on("GET /contacts") -> JSONArray(c.me.contacts.keys.mapNotNull(users::get).map { userJson(it, c.me) })
        // putIfAbsent keeps an existing local name, so adding a contact again does not clear it.
        c.on("POST /contacts/*") -> { val u = user(c.args[0]); if (u === c.me) fail(400, "Нельзя добавить себя"); c.me.contacts.putIfAbsent(u.id, null); userJson(u, c.me) }
        c.on("PATCH /contacts/*") -> {
            val u = user(c.args[0]); if (u.id !in c.me.contacts) fail(404, "Контакт не найден")
            // A blank local_name is stored as null, which clears the name.
            c.me.contacts[u.id] = c.str("local_name").trim().ifEmpty { null }; userJson(u, c.me)
        }
        // Answers ok whether or not the user was a contact.
        c.on("DELETE /contacts/*") -> { c.me.contacts.remove(c.args[0]); JSONObject().put("ok", true) }
        // Devices and keys
        c.on("POST /devices") -> device(c).apply { info = JSONObject(c.body.toString()) }.let { JSONObject().put("ok", true) }
        // Both public keys must be non-blank; key_version defaults to 1, and the stored object is
        // what bundles() later hands to chat members.
        c.on("PUT /devices/e2ee") -> device(c).apply {
            if (c.str("encryption_public_key").isBlank() || c.str("signing_public_key").isBlank()) fail(400, "Нет открытых ключей")
            keys = JSONObject().put("installation_id", installationId).put("encryption_public_key", c.str("encryption_public_key"))
                .put("signing_public_key", c.str("signing_public_key")).put("key_version", c.body.optInt("key_version", 1))
        }.let { JSONObject().put("ok", true) }
        // A missing "enabled" reads as false.
        c.on("PUT /devices/e2ee/preference") -> device(c).apply { e2ee = c.body.optBoolean("enabled") }.let { JSONObject().put("ok", true) }
        // Messages (before /chats/*/... so "messages" is never taken for a chat id)
        c.on("DELETE /chats/messages/*") -> deleteMessage(c.me, message(c.me, c.args[0]), c.query("for_all") == "true")
        c.on("DELETE /chats/messages/*/attachments/*") -> deleteAttachment(c.me, message(c.me, c.args[0]), c.args[1])
        // Any member who can see the message can pin or unpin it; every member gets
        // message.updated.
        c.on("PUT /chats/messages/*/pin") -> message(c.me, c.args[0]).also { it.pinned = true; changed(it) }.let { msgJson(it, c.me.id) }
        c.on("DELETE /chats/messages/*/pin") -> message(c.me, c.args[0]).also { it.pinned = false; changed(it) }.let { msgJson(it, c.me.id) }
        c.on("POST /chats/messages/*/forward") -> forward(c)
        // Adding reads the emoji from the JSON body, removing reads it from the query string.
        c.on("POST /chats/messages/*/reactions") -> react(c, c.str("emoji"), true)
        c.on("DELETE /chats/messages/*/reactions") -> react(c, c.query("emoji").orEmpty(), false)
        c.on("POST /chats/messages/*/location") -> moveLive(c)
        // Only the sender can stop a live location; stopping one already stopped returns it
        // unchanged.
        c.on("POST /chats/messages/*/location/stop") -> own(c.me, message(c.me, c.args[0])).also { stopLive(it) }.let { msgJson(it, c.me.id) }
        // serve() has already ended expired broadcasts, so only the caller's broadcasts still
        // running are listed.
        c.on("GET /chats/live-locations/active") -> JSONArray(messages.values.filter { it.senderId == c.me.id && it.json.optBoolean("live_location_active") }.map { msgJson(it, c.me.id) })
        // Answers with the number of broadcasts stopped.
        c.on("POST /chats/live-locations/stop-all") -> messages.values.filter { it.senderId == c.me.id && it.json.optBoolean("live_location_active") }.onEach(::stopLive).let { JSONObject().put("stopped", it.size) }
        // Chats
        c.on("GET /chats") -> JSONArray(myChats(c.me).map { chatJson(it, c.me.id) })
        c.on("POST /chats/direct") -> chatJson(direct(c.me, c.str("user_id")), c.me.id)
        c.on("POST /chats/group") -> chatJson(group(c.me, c.str("title"), c.body.optJSONArray("member_ids")?.let { a -> List(a.length(), a::optString) }.orEmpty()), c.me.id)
        c.on("PUT /chats/settings/pinned-order") -> {
            // Ids that are not pinned are dropped and duplicates removed, and the rest move to the
            // front in the given order. For example, pinned [a, b, c] with chat_ids [c, x, a]
            // gives [c, a, b].
            val order = c.body.optJSONArray("chat_ids")?.let { a -> List(a.length(), a::optString) }.orEmpty().filter { it in c.me.pinned }.distinct()
            c.me.pinned.removeAll(order); c.me.pinned.addAll(0, order); JSONObject().put("chat_ids", JSONArray(c.me.pinned))
        }
        // A chat the caller is not a member of gets the same 404 as one that does not exist.
        c.on("GET /chats/*") -> chatJson(chat(c.me, c.args[0]), c.me.id)
        // The last member to leave deletes the chat and all its messages; see leave().
        c.on("DELETE /chats/*") -> chat(c.me, c.args[0]).let { leave(it, c.me.id); JSONObject().put("ok", true) }
        // A newly pinned chat goes to the end of the pinned list.
        c.on("PUT /chats/*/pin") -> chat(c.me, c.args[0]).also { if (it.id !in c.me.pinned) c.me.pinned.add(it.id) }.let { chatJson(it, c.me.id) }
        c.on("DELETE /chats/*/pin") -> chat(c.me, c.args[0]).also { c.me.pinned.remove(it.id) }.let { chatJson(it, c.me.id) }
        c.on("PATCH /chats/*/settings") -> settings(c, chat(c.me, c.args[0]))
        c.on("GET /chats/*/members") -> chat(c.me, c.args[0]).let { ch -> JSONArray(ch.members.mapNotNull(users::get).map { userJson(it, c.me).put("is_creator", it.id == ch.creatorId) }) }
        c.on("POST /chats/*/members") -> addMember(c, chat(c.me, c.args[0]))
        c.on("DELETE /chats/*/members/*") -> {
            val ch = chat(c.me, c.args[0])
            // Anyone may remove themselves; removing another member needs the chat's creator.
            if (c.args[1] != c.me.id && ch.creatorId != c.me.id) fail(403, "Удалять участников может только создатель")
            if (c.args[1] !in ch.members) fail(404, "Участник не найден")
            leave(ch, c.args[1]); JSONObject().put("ok", true)
        }
        c.on("POST /chats/*/avatar") -> {
            // Only a group's creator may set its avatar; it is stored public so any caller can
            // load it.
            val ch = chat(c.me, c.args[0]); if (ch.kind != "group" || ch.creatorId != c.me.id) fail(403, "Аватар группы меняет её создатель")
            ch.avatar = store(c, public = true).id; chatChanged(ch); chatJson(ch, c.me.id)
        }
        c.on("GET /chats/*/media") -> media(chat(c.me, c.args[0]), c.me.id, c.query("category").orEmpty())
        c.on("GET /chats/*/e2ee/bundles") -> bundles(chat(c.me, c.args[0]))
        c.on("POST /chats/*/read") -> chat(c.me, c.args[0]).let { ch ->
            ch.read[c.me.id] = ch.messages().maxOfOrNull { it.seq } ?: 0
            push(ch.members, "chat.read") { JSONObject().put("chat_id", ch.id).put("user_id", c.me.id) }
            JSONObject().put("ok", true)
        }
        c.on("GET /chats/*/messages") -> chat(c.me, c.args[0]).let { ch ->
            val limit = c.query("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
            // Hidden messages are removed before the cut, so this is the newest `limit` visible
            // messages, oldest first.
            JSONArray(ch.messages().filter { c.me.id !in it.hiddenFor }.takeLast(limit).map { msgJson(it, c.me.id) })
        }
        c.on("POST /chats/*/messages") -> msgJson(send(c.me, chat(c.me, c.args[0]), c.body), c.me.id)
        // Files
        c.on("POST /attachments") -> JSONObject().put("id", store(c, public = false).id)
        // Calls: STUN on the loopback (the WebRTC stand-in reaches no network) and the relay of a
        // final signal that could not go over the caller's socket.
        c.on("GET /calls/ice") -> JSONObject().put("ice_servers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478"))))
        // Only the two final signals are taken here, and relayCall's errors come back as HTTP
        // errors, whereas the socket path accepts all five call events and drops their errors.
        c.on("POST /calls/terminal") -> {
            if (c.str("event") !in setOf("call.end", "call.reject")) fail(400, "Неизвестное событие звонка")
            relayCall(c.me, c.str("event"), c.body); JSONObject().put("ok", true)
        }
        else -> fail(404, "Не найдено: ${c.line}")
    }

    // --- Accounts ------------------------------------------------------------------------------

    private fun authed(request: RecordedRequest): User {
        // A missing header gives an empty token, which matches nothing and gets 401.
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val t = access[token] ?: fail(401, "Требуется вход")
        // expireAccessTokens() sets expiry to 0, so this check fails for every token it touched.
        if (t.expires <= now()) fail(401, "Токен истёк")
        // A token whose user is gone gets 401.
        return users[t.userId] ?: fail(401, "Аккаунт удалён")
    }

    private fun issue(user: User): JSONObject {
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = Token(user.id, now() + accessTtlMs); refresh[r] = user.id
        return JSONObject().put("access_token", a).put("refresh_token", r).put("user", userJson(user, user))
    }

    private fun register(c: Call): JSONObject {
        val username = c.str("username").trim()
        // display_name must be non-blank and the username must be entirely 3 to 32 ASCII letters,
        // digits or underscores; the password must have at least 10 characters.
        if (c.str("display_name").isBlank() || !Regex("[A-Za-z0-9_]{3,32}").matches(username)) fail(400, "Проверьте имя и логин (3–32 латинских букв, цифр или _)")
        if (c.str("password").length < 10) fail(400, "Пароль должен содержать минимум 10 символов")
        if (taken(username)) fail(409, "Логин уже занят")
        // The body is copied through its JSON text, so it is kept apart from the request object.
        val r = Registration(newId(), UUID.randomUUID().toString(), JSONObject(c.body.toString()), now())
        registrations[r.id] = r
        return JSONObject().put("id", r.id).put("status_token", r.token).put("status", r.status)
    }

    /**
     * Both checks ignore case: an existing account, or a pending request still within
     * registrationTtlMs whose status has not yet been read as expired, reserves the name.
     */
    private fun taken(username: String) = users.values.any { it.username.equals(username, true) } ||
        registrations.values.any { it.status == "pending" && now() - it.created <= registrationTtlMs && it.body.optString("username").equals(username, true) }

    private fun decide(c: Call): JSONObject {
        if (c.me.role != "admin") fail(403, "Только владелец сервера решает заявки")
        // The latest pending request with exactly this username is chosen, case included; its age
        // is not checked here.
        val r = registrations.values.lastOrNull { it.status == "pending" && it.body.optString("username") == c.str("username") } ?: fail(404, "Заявка не найдена")
        if (c.body.optBoolean("approved")) {
            r.status = "approved"
            // addUser() takes the lock again, which works because the request already holds it and
            // JVM monitors are reentrant.
            addUser(r.body.getString("username"), r.body.getString("password"), r.body.getString("display_name"))
        } else { r.status = "rejected"; r.reason = c.str("rejection_reason") }
        return JSONObject().put("id", r.id).put("status", r.status)
    }

    private fun deleteAccount(c: Call): JSONObject {
        val me = c.me
        if (me.password != c.str("password")) fail(403, "Неверный пароль")
        // The typed confirmation word is trimmed and compared ignoring case.
        if (!c.str("confirmation").trim().equals("УДАЛИТЬ", true)) fail(400, "Введите слово УДАЛИТЬ")
        // Chats are left first, while the user still exists, so the user gets chat.removed and the
        // remaining members get chat.updated. Messages stay, and msgJson falls back to their
        // stored sender_name.
        chats.values.filter { me.id in it.members }.forEach { leave(it, me.id) }
        users.remove(me.id); users.values.forEach { it.contacts.remove(me.id) }
        access.values.removeAll { it.userId == me.id }; refresh.values.removeAll { it == me.id }
        devices.values.removeAll { it.userId == me.id }
        // Sockets are removed from the map before they close, so gone() finds no list and sends no
        // offline update for the deleted user.
        sockets.remove(me.id)?.forEach { it.close(1000, "account deleted") }
        return JSONObject().put("ok", true)
    }

    private fun editMe(c: Call): JSONObject {
        val me = c.me; val b = c.body
        // fail() returns Nothing, so a blank name aborts with 400 before anything is assigned.
        if (b.has("display_name")) me.displayName = c.str("display_name").trim().ifEmpty { fail(400, "Имя не может быть пустым") }
        // Bio, status text and status emoji are cut to 300, 100 and 16 characters rather than
        // rejected. Fields are applied in order with no rollback, so an unknown message_privacy
        // value fails after any earlier fields have already been changed.
        if (b.has("bio")) me.bio = c.str("bio").take(300)
        if (b.has("status_text")) me.statusText = c.str("status_text").take(100)
        if (b.has("status_emoji")) me.statusEmoji = c.str("status_emoji").take(16)
        if (b.has("message_privacy")) me.privacy = c.str("message_privacy").takeIf { it in setOf("everyone", "contacts") } ?: fail(400, "Неизвестная настройка приватности")
        // Sent to the user and every chat peer, even when nothing in the body changed.
        userChanged(me)
        return userJson(me, me)
    }

    /**
     * The result depends on the viewer: is_contact and local_name come from the viewer's contacts,
     * and message_privacy appears only when users view themselves.
     */
    private fun userJson(u: User, viewer: User): JSONObject = JSONObject()
        .put("id", u.id).put("username", u.username).put("display_name", u.displayName).put("role", u.role)
        .put("bio", u.bio).put("status_text", u.statusText).put("status_emoji", u.statusEmoji)
        .put("avatar_url", avatarUrl(u) ?: JSONObject.NULL)
        .put("avatars", JSONArray(u.avatars.map { JSONObject().put("id", it).put("url", fileUrl(it)) }))
        .put("online", sockets[u.id].orEmpty().isNotEmpty()).put("last_seen_at", u.lastSeen?.let(::iso) ?: JSONObject.NULL)
        .put("is_contact", u.id in viewer.contacts).put("local_name", viewer.contacts[u.id] ?: JSONObject.NULL)
        .apply { if (u === viewer) put("message_privacy", u.privacy) }

    private fun avatarUrl(u: User) = u.avatars.firstOrNull()?.let(::fileUrl)
    private fun fileUrl(id: String) = "$base/attachments/$id/content"
    private fun user(id: String) = users[id] ?: fail(404, "Пользователь не найден")
    /**
     * Each recipient gets the user rendered for them, so their own local_name; ids of deleted
     * users are skipped.
     */
    private fun userChanged(u: User) = (peers(u) + u.id).forEach { id -> users[id]?.let { v -> push(listOf(id), "user.updated") { userJson(u, v) } } }
    /**
     * Everyone who shares at least one chat with the user, the user excluded.
     */
    private fun peers(u: User) = chats.values.filter { u.id in it.members }.flatMap { it.members }.toSet() - u.id

    private fun device(c: Call): Device {
        val id = c.str("installation_id").ifBlank { fail(400, "Нет installation_id") }
        val key = "${c.me.id}/$id"
        // Created on first use by any device route, so the first PUT may come before POST
        // /devices.
        return devices.getOrPut(key) { Device(c.me.id, id) }
    }

    // --- Files ---------------------------------------------------------------------------------

    private fun store(c: Call, public: Boolean): Attachment {
        val (name, type, bytes) = c.file()
        // A file with no bytes is refused with 400.
        if (bytes.isEmpty()) fail(400, "Пустой файл")
        return Attachment(newId(), c.me.id, name, type, bytes, public).also { files[it.id] = it }
    }

    private fun content(c: Call, id: String): Attachment {
        val file = files[id] ?: fail(404, "Файл не найден")
        val me = c.me
        // Readable when public, owned by the caller, attached to a message the caller can still
        // see in a chat they belong to, or the avatar of a chat they are in. A message deleted for
        // everyone is removed from `messages`, so it no longer grants access.
        val seen = file.public || file.owner == me.id ||
            messages.values.any { id in it.attachments && me.id in it.chat.members && me.id !in it.hiddenFor } ||
            chats.values.any { it.avatar == id && me.id in it.members }
        return if (seen) file else fail(403, "Нет доступа к файлу")
    }

    private fun attJson(a: Attachment) = JSONObject().put("id", a.id).put("name", a.name).put("content_type", a.type).put("size_bytes", a.bytes.size).put("url", fileUrl(a.id))

    // --- Chats ---------------------------------------------------------------------------------

    private fun Chat.messages() = messages.values.filter { it.chat === this }
    /**
     * Non-members get the same 404 as an unknown id.
     */
    private fun chat(me: User, id: String) = chats[id]?.takeIf { me.id in it.members } ?: fail(404, "Чат не найден")

    private fun myChats(me: User): List<Chat> {
        val mine = chats.values.filter { me.id in it.members }
        val pinned = me.pinned.mapNotNull { id -> mine.firstOrNull { it.id == id } }
        // Pinned chats come first in the user's order; the rest sort newest first by the last
        // message the user can see, or by creation time when there is none.
        return pinned + (mine - pinned.toSet()).sortedByDescending { c -> c.messages().lastOrNull { me.id !in it.hiddenFor }?.created ?: c.created }
    }

    private fun checkPrivacy(me: User, peer: User) {
        // Only the receiving peer's setting matters: with "contacts", the sender must be in the
        // peer's contacts.
        if (peer.privacy == "contacts" && me.id !in peer.contacts) fail(403, "Пользователь принимает сообщения только от своих контактов")
    }

    private fun direct(me: User, peerId: String): Chat {
        val peer = user(peerId); if (peer === me) fail(400, "Нельзя начать диалог с собой")
        // An existing direct chat is found by its pair whatever the current membership; a user who
        // had left is re-added and gets chat.created. The privacy check is skipped on this path,
        // but send() makes it.
        chats.values.firstOrNull { it.kind == "direct" && it.pair.toSet() == setOf(me.id, peer.id) }?.let { ch ->
            if (ch.members.add(me.id)) push(listOf(me.id), "chat.created") { chatJson(ch, me.id) }
            return ch
        }
        checkPrivacy(me, peer)
        // Both users become members at once, and the caller is recorded as creator.
        val ch = Chat(newId(), "direct", null, me.id, listOf(me.id, peer.id), now()).apply { members += pair }
        chats[ch.id] = ch
        push(ch.members, "chat.created") { chatJson(ch, it) }
        return ch
    }

    private fun group(me: User, title: String, memberIds: List<String>): Chat {
        if (title.isBlank()) fail(400, "Введите название группы")
        // The caller and duplicate ids are removed, and each remaining id must be an existing
        // user, or the request fails with 404.
        val others = memberIds.filter { it != me.id }.distinct().map { user(it).id }
        if (others.isEmpty()) fail(400, "Добавьте участников")
        val ch = Chat(newId(), "group", title.trim(), me.id, emptyList(), now()).apply { members += me.id; members += others }
        chats[ch.id] = ch
        push(ch.members, "chat.created") { chatJson(ch, it) }
        return ch
    }

    private fun addMember(c: Call, ch: Chat): JSONObject {
        if (ch.kind != "group" || ch.creatorId != c.me.id) fail(403, "Добавлять участников может только создатель группы")
        val u = user(c.str("user_id"))
        // Adding someone who is already a member changes nothing and pushes nothing; a new member
        // gets chat.created and everyone gets chat.updated.
        if (ch.members.add(u.id)) { push(listOf(u.id), "chat.created") { chatJson(ch, it) }; chatChanged(ch) }
        return chatJson(ch, c.me.id)
    }

    private fun leave(ch: Chat, userId: String) {
        ch.members.remove(userId); users[userId]?.pinned?.remove(ch.id)
        // The chat id is sent under both "chat_id" and "id".
        push(listOf(userId), "chat.removed") { JSONObject().put("chat_id", ch.id).put("id", ch.id) }
        // When the last member leaves, the chat and its messages are deleted, while their files
        // stay in the store.
        if (ch.members.isEmpty()) { chats.remove(ch.id); messages.values.removeAll { it.chat === ch } } else chatChanged(ch)
    }

    private fun settings(c: Call, ch: Chat): JSONObject {
        // 0 unmutes, -1 mutes for ever and a positive value mutes for that many seconds; for
        // example, 3600 mutes until an hour from now. Any other negative value is 400. Mute is per
        // user and is not broadcast.
        if (c.body.has("mute_seconds")) when (val s = c.body.optLong("mute_seconds")) {
            0L -> ch.muted.remove(c.me.id)
            -1L -> ch.muted[c.me.id] = Long.MAX_VALUE
            else -> if (s > 0) ch.muted[c.me.id] = now() + s * 1000 else fail(400, "Неверный срок")
        }
        // The encryption flag belongs to the chat, so every member gets chat.updated.
        if (c.body.has("encryption_enabled")) { ch.encryption = c.body.optBoolean("encryption_enabled"); chatChanged(ch) }
        return chatJson(ch, c.me.id)
    }

    private fun chatChanged(ch: Chat) = push(ch.members, "chat.updated") { chatJson(ch, it) }

    private fun chatJson(ch: Chat, viewer: String): JSONObject {
        // The peer is the other user in the pair; it is null when that account is deleted, and
        // then the title falls back to the fixed deleted-account text.
        val peer = if (ch.kind == "direct") users[ch.pair.first { it != viewer }] else null
        val visible = ch.messages().filter { viewer !in it.hiddenFor }
        val last = visible.lastOrNull()
        // A mute whose end time has passed reads as not muted.
        val mute = ch.muted[viewer]?.takeIf { it > now() }
        return JSONObject().put("id", ch.id).put("kind", ch.kind).put("title", ch.title ?: JSONObject.NULL)
            .put("display_title", peer?.let { users[viewer]?.contacts?.get(it.id) ?: it.displayName } ?: ch.title ?: "Удалённый аккаунт")
            .put("avatar_url", (if (peer != null) avatarUrl(peer) else ch.avatar?.let(::fileUrl)) ?: JSONObject.NULL)
            .put("creator_id", ch.creatorId).put("peer_id", peer?.id ?: JSONObject.NULL).put("member_count", ch.members.size)
            .put("pinned", users[viewer]?.pinned?.contains(ch.id) == true).put("encryption_enabled", ch.encryption)
            .put("muted", mute != null).put("muted_until", mute?.takeIf { it != Long.MAX_VALUE }?.let(::iso) ?: JSONObject.NULL)
            .put("last_message_at", iso(last?.created ?: ch.created))
            .put("last_message_preview", last?.let(::preview) ?: "")
            .put("last_message_encryption_version", last?.json?.optInt("encryption_version") ?: 0)
            .put("last_message_ciphertext", last?.json?.optString("ciphertext")?.ifEmpty { null } ?: JSONObject.NULL)
            .put("unread_count", visible.count { it.senderId != viewer && it.seq > (ch.read[viewer] ?: 0) })
    }

    /**
     * Uses the text, else nothing for an encrypted message, else the label of its kind, else a
     * generic word.
     */
    private fun preview(m: Msg): String = m.json.optString("text").ifBlank {
        if (m.json.optInt("encryption_version") == 1) "" else LABELS[m.json.optString("kind")] ?: "Сообщение"
    }

    private fun media(ch: Chat, viewer: String, category: String): JSONArray {
        // Visible messages newest first; "links" looks for an http or https URL in the text.
        val rows = ch.messages().filter { viewer !in it.hiddenFor }.reversed().filter {
            val kind = it.json.optString("kind")
            when (category) {
                "media" -> kind == "image" || kind == "video"
                "files" -> kind == "file"
                "audio" -> kind == "audio"
                "links" -> Regex("""https?://\S+""").containsMatchIn(it.json.optString("text"))
                else -> fail(400, "Неизвестная категория")
            }
        }
        return JSONArray(rows.map { msgJson(it, viewer) })
    }

    private fun bundles(ch: Chat): JSONObject {
        val ready = devices.values.filter { it.e2ee && it.keys != null && it.userId in ch.members }
        // ready is true only when every member has at least one device with e2ee on and keys
        // uploaded; the key objects of all such devices are copied into the list.
        return JSONObject().put("ready", ch.members.all { id -> ready.any { it.userId == id } })
            .put("devices", JSONArray(ready.map { JSONObject(it.keys.toString()) }))
    }

    // --- Messages ------------------------------------------------------------------------------

    private fun message(me: User, id: String) = messages[id]?.takeIf { me.id in it.chat.members && me.id !in it.hiddenFor } ?: fail(404, "Сообщение не найдено")
    /**
     * The sender passes; anyone else gets 403.
     */
    private fun own(me: User, m: Msg) = if (m.senderId == me.id) m else fail(403, "Это не ваше сообщение")

    private fun send(me: User, ch: Chat, b: JSONObject, forwardedFrom: String? = null): Msg {
        val clientId = b.optString("client_message_id")
        // Retrying with the same client_message_id from the same sender in the same chat returns
        // the stored message and sends no new event.
        if (clientId.isNotEmpty()) ch.messages().firstOrNull { it.senderId == me.id && it.json.optString("client_message_id") == clientId }?.let { return it }
        // Checked on every send to a direct chat; if the peer's account is gone the send is
        // refused with 403.
        if (ch.kind == "direct") users[ch.pair.first { it != me.id }]?.let { checkPrivacy(me, it) } ?: fail(403, "Собеседник удалил аккаунт")
        val kind = b.optString("kind", "text").ifBlank { "text" }
        // Only "text" and the kinds in LABELS are accepted; a blank kind counts as text.
        if (kind !in LABELS.keys + "text") fail(400, "Неизвестный вид сообщения")
        val json = JSONObject().put("kind", kind)
        // Only FIELDS are copied, with JSON nulls skipped; attachments, replies and live periods
        // are read separately below.
        for (key in FIELDS) if (b.has(key) && !b.isNull(key)) json.put(key, b.get(key))
        val encrypted = json.optInt("encryption_version") == 1
        if (encrypted && json.optString("ciphertext").isBlank()) fail(400, "Нет шифротекста")
        // The plain text of an encrypted message is blanked, so only the ciphertext is stored.
        if (encrypted) json.put("text", "")
        if (json.optString("text").length > 8000) fail(400, "Слишком длинное сообщение")
        val ids = b.optJSONArray("attachment_ids")?.let { a -> List(a.length(), a::optString) }.orEmpty()
        // Every attachment must exist and belong to the sender, except when forwarding, where the
        // files belong to the original sender.
        ids.forEach { id -> val f = files[id]; if (f == null || (f.owner != me.id && forwardedFrom == null)) fail(400, "Вложение не найдено") }
        if (kind == "location" && !(json.has("latitude") && json.has("longitude"))) fail(400, "Нет координат")
        // A location needs no text; any other message needs text, attachments or ciphertext.
        if (json.optString("text").isBlank() && ids.isEmpty() && !encrypted && kind != "location") fail(400, "Пустое сообщение")
        b.optString("reply_to_id").takeIf { it.isNotEmpty() }?.let { rid ->
            val r = messages[rid]?.takeIf { it.chat === ch } ?: fail(400, "Исходное сообщение не найдено")
            json.put("reply_to_id", rid).put("reply_sender_name", users[r.senderId]?.displayName ?: r.json.optString("sender_name"))
                .put("reply_kind", r.json.optString("kind")).put("reply_text", r.json.optString("text"))
            if (r.json.optInt("encryption_version") == 1) json.put("reply_ciphertext", r.json.optString("ciphertext")).put("reply_encryption_version", 1)
            // The quote range is kept only when both ends are present and non-null, since isNull
            // is also true for a missing key.
            if (!b.isNull("reply_quote_start") && !b.isNull("reply_quote_end")) json.put("reply_quote_start", b.optInt("reply_quote_start")).put("reply_quote_end", b.optInt("reply_quote_end"))
        }
        val live = b.optLong("live_period")
        // live_period is in seconds; for example, 900 keeps the broadcast active until 15 minutes
        // from now, after which serve() ends it.
        if (kind == "location" && live > 0) json.put("live_location_active", true).put("live_location_until", iso(now() + live * 1000))
        forwardedFrom?.let { json.put("forwarded_sender_name", it) }
        val m = Msg(newId(), ch, me.id, ++seq, json, now())
        json.put("id", m.id).put("chat_id", ch.id).put("sender_id", me.id).put("sender_name", me.displayName).put("created_at", iso(m.created))
        m.attachments += ids
        messages[m.id] = m
        // Sending moves the sender's own read mark to the new message.
        ch.read[me.id] = m.seq
        // In a direct chat a peer who had left is re-added and gets chat.created before the
        // message.created below; deleted users are skipped.
        if (ch.kind == "direct") ch.pair.filter { it in users && ch.members.add(it) }.forEach { id -> push(listOf(id), "chat.created") { chatJson(ch, id) } }
        // All members get the message, the sender included.
        push(ch.members, "message.created") { msgJson(m, it) }
        return m
    }

    private fun msgJson(m: Msg, viewer: String): JSONObject {
        // Works on a copy, so per-viewer fields never reach the stored JSON; the stored
        // sender_name is kept when the sender no longer exists.
        val o = JSONObject(m.json.toString())
        val sender = users[m.senderId]
        if (sender != null) o.put("sender_name", sender.displayName)
        o.put("sender_avatar_url", sender?.let(::avatarUrl) ?: JSONObject.NULL)
        // Attachments removed from the store are skipped.
        val atts = m.attachments.mapNotNull(files::get)
        o.put("attachments", JSONArray(atts.map(::attJson)))
        val first = atts.firstOrNull()
        // The first attachment is also given flat, as single fields.
        o.put("attachment_id", first?.id ?: JSONObject.NULL).put("attachment_name", first?.name ?: JSONObject.NULL)
            .put("attachment_size_bytes", first?.bytes?.size ?: JSONObject.NULL).put("attachment_content_type", first?.type ?: JSONObject.NULL)
        o.put("pinned", m.pinned)
        // True when every member other than the sender has a read mark at or past this seq, and so
        // also when there are none.
        o.put("read_by_all", m.chat.members.filter { it != m.senderId }.all { (m.chat.read[it] ?: 0) >= m.seq })
        o.put("reactions", JSONArray(m.reactions.filterValues { it.isNotEmpty() }.map { (emoji, who) ->
            JSONObject().put("emoji", emoji).put("count", who.size).put("users", JSONArray(who.mapNotNull(users::get).map {
                JSONObject().put("id", it.id).put("display_name", it.displayName).put("avatar_url", avatarUrl(it) ?: JSONObject.NULL)
            }))
        }))
        o.put("my_reactions", JSONArray(m.reactions.filterValues { viewer in it }.keys.toList()))
        return o
    }

    /**
     * `extra` fields are added to every recipient's copy, which is how react() attaches
     * reaction_actor_id.
     */
    private fun changed(m: Msg, extra: JSONObject? = null) = push(m.chat.members, "message.updated") { v ->
        msgJson(m, v).also { o -> extra?.keys()?.forEach { o.put(it, extra.get(it)) } }
    }

    private fun deleteMessage(me: User, m: Msg, forAll: Boolean): JSONObject {
        val data = { _: String -> JSONObject().put("id", m.id).put("message_id", m.id).put("chat_id", m.chat.id) }
        // Deleting for everyone needs the sender and removes the message for all members;
        // otherwise it is hidden only for the caller, and only the caller is told.
        if (forAll) { own(me, m); messages.remove(m.id); push(m.chat.members, "message.deleted", data) }
        else { m.hiddenFor += me.id; push(listOf(me.id), "message.deleted", data) }
        return JSONObject().put("ok", true)
    }

    private fun deleteAttachment(me: User, m: Msg, attachmentId: String): JSONObject {
        own(me, m)
        if (!m.attachments.remove(attachmentId)) fail(404, "Вложение не найдено")
        // Removing the last attachment of a message without text deletes the whole message for
        // everyone.
        if (m.attachments.isEmpty() && m.json.optString("text").isBlank()) return deleteMessage(me, m, true)
        changed(m)
        return msgJson(m, me.id)
    }

    private fun forward(c: Call): JSONArray {
        val m = message(c.me, c.args[0])
        // Encrypted messages are refused, since their ciphertext is meant for the original chat.
        if (m.json.optInt("encryption_version") == 1) fail(400, "Зашифрованное сообщение нельзя переслать")
        val targets = c.body.optJSONArray("target_chat_ids")?.let { a -> List(a.length(), a::optString) }.orEmpty()
        if (targets.isEmpty()) fail(400, "Выберите чат")
        val chosen = c.body.optJSONArray("attachment_ids")?.let { a -> List(a.length(), a::optString) }
        // Without attachment_ids all attachments go; with them, only those the message has, and
        // the text is then dropped.
        val ids = chosen?.filter { it in m.attachments } ?: m.attachments
        val body = JSONObject(m.json.toString()).put("attachment_ids", JSONArray(ids))
        // Removed so the copy is neither taken for a retry of an earlier send nor checked as a
        // reply in the target chat.
        listOf("client_message_id", "reply_to_id").forEach { body.remove(it) }
        if (chosen != null) body.remove("text")
        val name = users[m.senderId]?.displayName ?: m.json.optString("sender_name")
        // The first forwarder's name is kept across further forwards. Each target must be the
        // caller's chat, and a bad one fails with 404 after the earlier targets have already been
        // sent to.
        return JSONArray(targets.map { msgJson(send(c.me, chat(c.me, it), body, m.json.optString("forwarded_sender_name").ifEmpty { name }), c.me.id) })
    }

    // A reaction goes out as message.updated carrying reaction_actor_id (the one who reacted).
    private fun react(c: Call, emoji: String, add: Boolean): JSONObject {
        // The length is in UTF-16 units, 1 to 16.
        if (emoji.isBlank() || emoji.length > 16) fail(400, "Нет реакции")
        val m = message(c.me, c.args[0])
        if (add) m.reactions.getOrPut(emoji) { LinkedHashSet() }.add(c.me.id) else m.reactions[emoji]?.remove(c.me.id)
        // Emojis left with no users are removed, so they do not appear in the list.
        m.reactions.values.removeAll { it.isEmpty() }
        val actor = JSONObject().put("reaction_actor_id", c.me.id)
        changed(m, actor)
        return msgJson(m, c.me.id).put("reaction_actor_id", c.me.id)
    }

    // A live position: {latitude, longitude, location_accuracy?, location_speed?, device_heading?, bearing?}.
    private fun moveLive(c: Call): JSONObject {
        val m = own(c.me, message(c.me, c.args[0]))
        // A broadcast stopped by hand or by expiry gets 409.
        if (!m.json.optBoolean("live_location_active")) fail(409, "Трансляция уже завершена")
        if (!c.body.has("latitude") || !c.body.has("longitude")) fail(400, "Нет координат")
        // Only the listed fields are overwritten; one left out keeps its previous value.
        listOf("latitude", "longitude", "location_accuracy", "location_speed", "device_heading", "bearing").forEach { if (c.body.has(it)) m.json.put(it, c.body.get(it)) }
        changed(m)
        return msgJson(m, c.me.id)
    }

    private fun stopLive(m: Msg) {
        // Returns without an event when already stopped, so only a real change reaches the
        // members.
        if (!m.json.optBoolean("live_location_active")) return
        m.json.put("live_location_active", false); changed(m)
    }

    private fun endLiveLocations() = messages.values.filter {
        // live_location_until is the ISO instant written by send().
        it.json.optBoolean("live_location_active") && Instant.parse(it.json.getString("live_location_until")).toEpochMilli() <= now()
    }.forEach(::stopLive)

    // A map tile in place of the map host's: a 256×256 PNG of one colour made from z, x and y.
    private fun tile(zxy: List<Int>): MockResponse {
        // Int::toByte keeps the low 8 bits; for example, z=3, x=2, y=1 gives 84, 94, 83, and x=6
        // gives 282, stored as 26.
        val rgb = listOf(60 + zxy[0] * 8, zxy[1] * 47, zxy[2] * 83).map(Int::toByte)
        // Each row is one leading zero byte followed by the same three colour bytes repeated for
        // 256 pixels.
        val row = ByteArray(1 + 256 * 3) { if (it == 0) 0 else rgb[(it - 1) % 3] }
        val png = Buffer().write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        // Each chunk is its data length, its type, the data, then a CRC32 over the type and data.
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            png.writeInt(data.size).writeUtf8(type).write(data).writeInt(crc.value.toInt())
        }
        chunk("IHDR", Buffer().writeInt(256).writeInt(256).write(byteArrayOf(8, 2, 0, 0, 0)).readByteArray())
        // The 256 identical rows are compressed through DeflaterOutputStream, whose default output
        // is zlib-wrapped.
        chunk("IDAT", ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { d -> repeat(256) { d.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return MockResponse().setHeader("Content-Type", "image/png").setBody(png)
    }

    // --- Socket --------------------------------------------------------------------------------

    // The upgrade answer goes out before the socket is known here, so events pushed to a user in
    // between wait for it, as a server that registers a socket before answering would deliver them.
    private fun upgrade(me: User): MockResponse = MockResponse().also { opening.getOrPut(me.id) { mutableListOf() } }.withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // Queued texts are sent in order before the socket is registered, so none is lost
                // or reordered.
                opening.remove(me.id)?.forEach(webSocket::send)
                // Only the first socket of a user sends user.updated, which now shows the user
                // online.
                sockets.getOrPut(me.id) { mutableListOf() }.let { it += webSocket; if (it.size == 1) userChanged(me) }
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON objects are ignored.
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            val data = event.optJSONObject("data") ?: JSONObject()
            val name = event.optString("event")
            synchronized(lock) {
                // The pong goes back on the same socket only.
                if (name == "ping") webSocket.send(JSONObject().put("event", "pong").put("data", JSONObject()).toString())
                // Typing from the composer: {"event":"typing.start"|"typing.stop","data":{"chat_id"}}.
                if (name == "typing.start" || name == "typing.stop") chats[data.optString("chat_id")]?.takeIf { me.id in it.members }?.let { ch ->
                    push(ch.members - me.id, if (name == "typing.start") "typing.started" else "typing.stopped") {
                        JSONObject().put("chat_id", ch.id).put("user_id", me.id).put("user_name", me.displayName)
                    }
                }
                // Errors from relayCall are dropped here, so a bad call signal over the socket
                // gets no reply.
                if (name.startsWith("call.")) runCatching { relayCall(me, name, data) }
            }
        }
        // Answers the close with 1000 and then drops the socket.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        fun gone(webSocket: WebSocket) {
            synchronized(lock) {
                val list = sockets[me.id] ?: return
                // When the user's last socket goes, last_seen is set and an offline update goes
                // out, unless the account has been deleted.
                if (list.remove(webSocket) && list.isEmpty()) { sockets.remove(me.id); me.lastSeen = now(); if (me.id in users) userChanged(me) }
            }
        }
    })

    // Call signals go to data.target_user_id only, with the sender named; both must share the chat.
    private fun relayCall(me: User, event: String, data: JSONObject) {
        if (event !in setOf("call.offer", "call.answer", "call.ice", "call.end", "call.reject")) fail(400, "Неизвестное событие звонка")
        val ch = chats[data.optString("chat_id")] ?: fail(404, "Чат не найден")
        val target = data.optString("target_user_id")
        // Both users must be members of the chat, and a signal cannot be sent to oneself.
        if (me.id !in ch.members || target !in ch.members || target == me.id) fail(403, "Собеседник не в этом чате")
        // The target gets a copy of the data with the sender's id and name added.
        push(listOf(target), event) { JSONObject(data.toString()).put("from_user_id", me.id).put("from_user_name", me.displayName) }
    }

    /**
     * Users with neither an open nor an opening socket are skipped and the event is lost for them;
     * `data` is built once per user actually reached, so each gets their own view.
     */
    private fun push(to: Collection<String>, event: String, data: (String) -> JSONObject) {
        // Iterates a copy, so the collection passed in can be a live member set.
        for (id in to.toList()) {
            val list = sockets[id]; val waiting = opening[id]
            if (list == null && waiting == null) continue
            val text = JSONObject().put("event", event).put("data", data(id)).toString()
            // A user can have open sockets and a pending upgrade at once, and then both get the
            // text.
            list?.forEach { it.send(text) }; waiting?.add(text)
        }
    }

    private fun now() = System.currentTimeMillis()
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun newId() = UUID.randomUUID().toString()
    private fun fail(code: Int, detail: String): Nothing = throw Fail(code, detail)

    companion object {
        const val PREFIX = "/messenger/api/v1"
        // These kinds, with "text", are the only ones send() accepts; the labels are what
        // preview() shows.
        private val LABELS = mapOf("image" to "Фото", "video" to "Видео", "video_note" to "Видеосообщение", "audio" to "Голосовое сообщение",
            "location" to "Геопозиция", "file" to "Файл")
        // The only body fields send() copies into a stored message.
        private val FIELDS = listOf("text", "client_message_id", "ciphertext", "encryption_version", "mentions", "latitude", "longitude",
            "location_accuracy", "location_speed", "device_heading", "bearing")
    }
}
