/*
 * Runs one conversation screen. It builds the header, message list, reply bar and composer in
 * code, shows cached rows and then the server's, and keeps the list current through Realtime
 * events, which are decrypted where needed and applied through MessageAdapter. Outgoing text first
 * appears as a pending row keyed by a client id, is optionally encrypted, and is then posted from
 * a worker thread. A network failure queues it to WorkManager. Voice, video notes, files and
 * original photos are uploaded to /attachments and then posted as messages naming the attachment
 * ids. Worker threads do the network and disk work and use runOnUiThread for view work.
 * arrivedIds, presenceRequest and firstLoad sort out answers that can arrive out of order.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.location.LocationManager
import android.util.Rational
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation screen. Extra "chat" is the chat's JSON; "jump_message_id" scrolls to a
 * message after the first load.
 */
class ChatActivity : AppCompatActivity() {
    /** Read on worker threads; replaced whole when the chat changes. */
    @Volatile lateinit var chat: JSONObject
    /**
     * Set in onCreate before buildScreen attaches it to the list. Rows are JSON objects found by
     * their "id", and the pending ones use the client id as that id.
     */
    lateinit var adapter: MessageAdapter
    /**
     * Shows unseenWhileAway through updateBottomIndicator. A tap scrolls to the end, zeroes the
     * count and runs MarkChatReadAction on a worker thread.
     */
    lateinit var bottomButton: JumpToLatestView
    /**
     * Counts other users' messages that arrived while the reader was away from the bottom.
     * acceptRealtimeCreated raises it, and the jump button resets it to 0.
     */
    var unseenWhileAway = 0
    /**
     * Non-null only while the floating note circle exists; hideFloatingVideo clears it together
     * with the circle.
     */
    var floatingVideoRing: VideoProgressRingView? = null
    /**
     * Set when the held-note use cases are bound to the front camera, and cleared when that
     * recording finalizes.
     */
    var videoCamera: Camera? = null
    /**
     * Zoom of the held-note camera; startHeldVideo resets it to 1 before each recording.
     */
    var videoZoomRatio = 1f

    /** A local album photo prepared for upload: a JPEG in the cache. */
    data class PreparedPhoto(val file: File, val mime: String, val name: String)

    /** A MediaStore bucket; a null id means every photo. */
    data class GalleryAlbum(val id: String?, val name: String)

    /**
     * Read once, on first use. It is empty when Api.user() returns null, and every ownership check
     * in this class compares sender_id with it.
     */
    private val ownId by lazy { Api.user()?.optString("id").orEmpty() }
    /**
     * Re-read from chat on every access, so it follows replacements of chat. A missing key gives
     * "", which onCreate treats as no chat.
     */
    private val chatId get() = chat.optString("id")
    /**
     * Only kind "group" counts. Any other or missing kind is handled as a direct chat, with call
     * buttons, a peer lookup and the encryption toggle.
     */
    private val group get() = chat.optString("kind") == "group"
    /**
     * Main-thread handler for the typing timers and the held-video long press; onDestroy removes
     * all of its callbacks and messages.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var content: FrameLayout
    private lateinit var recycler: RecyclerView
    private lateinit var composer: EditText
    private lateinit var sendButton: ImageView
    private lateinit var header: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var avatarView: AvatarView
    private lateinit var selectionBar: LinearLayout
    private lateinit var selectionCount: TextView
    private lateinit var replyBar: LinearLayout
    private lateinit var replyText: TextView
    /**
     * Reply target of the next send or photo album. setQuote sets quoteStart and quoteEnd
     * together, setReply and clearReply null both, and sendText sends a quote only when both are
     * set.
     */
    private var replyTo: JSONObject? = null
    private var quoteStart: Int? = null
    private var quoteEnd: Int? = null
    /**
     * Insertion-ordered, so a forward sends ids in the order they were picked. While it is
     * non-empty, taps on messages toggle membership instead of opening the menu.
     */
    private val selectedIds = linkedSetOf<String>()
    /**
     * True until the first successful load(). It gates the cached rows, the jump to
     * jump_message_id and the first read mark.
     */
    private var firstLoad = true
    /**
     * The other member of a direct chat, set by refreshPresence. While it is null, startCall shows
     * a toast and openChatInfo does nothing.
     */
    private var peer: JSONObject? = null
    /**
     * Presence or member-count text. updateSubtitle shows it only when nobody is typing and the
     * connection is online.
     */
    private var presence = ""
    /**
     * Someone else's typing label. typing.stopped clears it, and so does typingExpiry 2.5 s after
     * the last typing.started.
     */
    private var typingText: String? = null
    /**
     * Time of the last typing.start this client sent, or 0 when none is outstanding; stopTyping
     * sends typing.stop only when it is non-zero.
     */
    private var typingSentAt = 0L
    /**
     * The expanded video-note message; updateFloatingVideo follows it to decide whether the
     * floating circle is needed.
     */
    private var expandedNote: JSONObject? = null
    private var floatingVideo: FrameLayout? = null
    private var floatingPlayer: LoopingVideoView? = null
    /**
     * Non-null exactly while a voice recording runs, which switches the send button to the stop
     * icon.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Output file of the latest voice recording. It is kept after the recorder stops so
     * toggleVoice can hand it to the trimmer.
     */
    private var recordFile: File? = null

    /**
     * Posted again 4 s after each composer change, so it fires only after a 4 s pause in typing.
     */
    private val typingStop = Runnable { stopTyping() }
    /**
     * Fires 2.5 s after the last typing.started unless another one re-posts it first.
     */
    private val typingExpiry = Runnable { typingText = null; updateSubtitle() }

    /**
     * Registered while the activity is constructed, as the Activity Result API requires. The
     * trimmer returns the finished file as its data URI's path and the kind as the "kind" extra,
     * defaulting to audio. Only RESULT_OK with a path is sent.
     */
    private val mediaComposer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val path = it.data?.data?.path
        if (it.resultCode == RESULT_OK && path != null) sendMedia(File(path), it.data?.getStringExtra("kind") ?: "audio")
    }
    /**
     * A note recorded by VideoNoteActivity goes on to the trimmer as kind video_note; it is not
     * sent straight away.
     */
    private val videoNote = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val path = it.data?.data?.path
        if (it.resultCode == RESULT_OK && path != null) {
            mediaComposer.launch(Intent(this, MediaComposerActivity::class.java).putExtra("path", path).putExtra("kind", "video_note"))
        }
    }
    /**
     * Accepts any content; a cancelled pick yields null and sends nothing.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) sendFile(uri) }
    /**
     * The pending action runs only if every requested permission was granted. An empty result
     * counts as refused. The action is dropped either way, so it never runs twice.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.isNotEmpty() && granted.values.all { it }) pendingPermissionAction?.invoke()
        pendingPermissionAction = null
    }
    /**
     * Holds one action at a time: a second withPermissions call before the answer replaces the
     * first action.
     */
    private var pendingPermissionAction: (() -> Unit)? = null

    /**
     * Registered with Realtime in onCreate and removed in onDestroy. ours holds when the data
     * names this chat as chat_id, or, for chat.* events, as its own id. An event without data is
     * never ours, and the connection and user events do not depend on ours.
     */
    private val realtime: (JSONObject) -> Unit = { event ->
        val data = event.optJSONObject("data")
        val ours = data != null && (data.optString("chat_id") == chatId || data.optString("id") == chatId && event.optString("event").startsWith("chat."))
        when (event.optString("event")) {
            "connection.online" -> { updateSubtitle(); load() }
            "connection.connecting", "connection.offline" -> updateSubtitle()
            "message.created" -> if (ours) thread { acceptRealtimeCreated(data!!) }
            "message.updated" -> if (ours) thread {
                // The decryption runs on this worker thread. decryptRows takes a list, so the one
                // updated row is wrapped and then taken back with first().
                val row = E2eeCodec.decryptRows(this, chatId, listOf(data!!)).first()
                // A reaction's update names its actor: the adapter keeps this user's own reactions unless they acted.
                runOnUiThread { if (row.has("reaction_actor_id")) adapter.applyRealtimeReaction(row) else adapter.applyRealtimeUpdate(row) }
            }
            "message.deleted" -> if (ours) adapter.applyRealtimeDeleted(data!!.optString("message_id").ifBlank { data.optString("id") })
            // In a group only the server knows when every member has read: its read_by_all is reloaded.
            "chat.read" -> if (ours && data!!.optString("user_id") != ownId) { if (group) load() else adapter.markOwnRead() }
            "chat.updated" -> if (ours) {
                // The event's keys are copied over a duplicate of chat and the whole object is
                // then swapped in, so worker threads read either the old chat or the merged one.
                // Keys absent from the event keep their old values.
                chat = JSONObject(chat.toString()).also { merged -> data!!.keys().forEach { merged.put(it, data.opt(it)) } }
                bindHeader()
            }
            "typing.started" -> if (ours && data!!.optString("user_id") != ownId) {
                // A blank user_name falls back to a generic label, and the name appears only in
                // groups.
                val name = data.optString("user_name").ifBlank { "Пользователь" }
                typingText = if (group) "$name печатает…" else "печатает…"
                updateSubtitle()
                // Each typing.started restarts the 2.5 s expiry, so the label lasts as long as
                // events keep coming.
                handler.removeCallbacks(typingExpiry)
                handler.postDelayed(typingExpiry, 2500)
            }
            "typing.stopped" -> if (ours) { handler.removeCallbacks(typingExpiry); typingText = null; updateSubtitle() }
            "user.updated" -> if (data?.optString("id") == peer?.optString("id")) refreshPresence()
        }
    }

    /**
     * chat must be parsed before the adapter and screen are built, because chatId, group and
     * bindHeader read it. The listener is added before Realtime.connect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow(this)
        // A missing extra parses as an empty object, and its blank id ends the screen on the next
        // line.
        chat = JSONObject(intent.getStringExtra("chat") ?: "{}")
        if (chatId.isBlank()) { finish(); return }
        adapter = MessageAdapter(
            mutableListOf(), ownId, group,
            ChatActivityOpenSenderReference(this),
            ChatActivityOpenMediaReference(this),
            ChatActivityHandleMessageActionReference(this),
            ChatActivityToggleReactionReference(this),
            ChatActivityOpenMentionReference(this),
            ChatActivitySetQuoteReference(this),
            VideoNoteStateFunction(this),
        )
        buildScreen()
        Realtime.add(realtime)
        Realtime.connect()
        // Cached rows show at once; the server's replace them.
        thread {
            val cached = LocalCache.get(this).messages(chatId)
            // Cached rows are used only while firstLoad is still true, so older cached rows never
            // overwrite a server answer that landed first.
            if (cached.isNotEmpty()) runOnUiThread { if (firstLoad) { adapter.replace(cached); scrollToBottom() } }
        }
        // load and refreshPresence return at once; each does its request on its own thread.
        load()
        refreshPresence()
        // Posted to content so the menu opens from the message queue after onCreate has finished.
        if (intent.getBooleanExtra("open_location_menu", false)) content.post { showLocationMenu() }
    }

    /**
     * Layers in content, from bottom to top: wallpaper, dimming veil, the column with header,
     * list, reply bar and composer, then the jump button. SwipeBackLayout wraps everything and
     * finishes the screen with no transition.
     */
    private fun buildScreen() {
        val swipe = SwipeBackLayout(this).apply { onSwipeBack = { finish(); overridePendingTransition(0, 0) } }
        content = FrameLayout(this)
        content.addView(wallpaper(), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Dims the wallpaper: brightness 100 leaves it as it is, 0 makes it black.
        content.addView(View(this).apply { setBackgroundColor(Color.BLACK); alpha = (100 - AppSettings.brightness(this@ChatActivity)).coerceIn(0, 100) / 100f }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(buildHeader())
        recycler = RecyclerView(this).apply {
            // stackFromEnd keeps a short conversation against the composer instead of at the top.
            layoutManager = LinearLayoutManager(this@ChatActivity).apply { stackFromEnd = true }
            adapter = this@ChatActivity.adapter
            // With no item animator, replaced or inserted rows appear without animation.
            itemAnimator = null
            // With clipToPadding off, rows scroll through the 4 dp top and 8 dp bottom padding.
            clipToPadding = false
            setPadding(0, dp(this@ChatActivity, 4), 0, dp(this@ChatActivity, 8))
            addOnScrollListener(ChatScrollListener(this@ChatActivity))
        }
        // Height 0 with weight 1 gives the list all the space the header, reply bar and composer
        // leave.
        column.addView(recycler, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        column.addView(buildReplyBar())
        column.addView(buildComposer())
        content.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        bottomButton = JumpToLatestView(this).apply {
            visibility = View.GONE
            background = rounded(Palette.panel(this@ChatActivity), 999f)
            elevation = dp(this@ChatActivity, 4).toFloat()
            setOnClickListener {
                scrollToBottom()
                unseenWhileAway = 0
                updateBottomIndicator()
                // Marks the chat read on a worker thread once the list is at the latest message.
                thread(block = MarkChatReadAction(this, this@ChatActivity))
            }
        }
        content.addView(bottomButton, FrameLayout.LayoutParams(dp(this, 44), dp(this, 44), Gravity.BOTTOM or Gravity.END).apply {
            // A bottom margin of 76 dp plus the system inset places the button above the composer.
            setMargins(0, 0, dp(this@ChatActivity, 12), dp(this@ChatActivity, 76) + bottomSystemInset(this@ChatActivity))
        })
        swipe.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(swipe)
    }

    /** The chosen wallpaper: a style's picture or gradient, or the custom image, blurred by the blur setting. */
    private fun wallpaper(): View = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        val style = AppSettings.wallpaperStyle(this@ChatActivity)
        // The saved image is used only when the style is "custom". A null path or a failed decode
        // falls through to the when below, which then passes "custom" to chatGradient.
        val custom = AppSettings.wallpaper(this@ChatActivity)?.takeIf { style == "custom" }?.let { path ->
            runCatching { BitmapFactory.decodeFile(path)?.let { BitmapDrawable(resources, it) } }.getOrNull()
        }
        val drawable: Drawable = custom ?: when (style) {
            "signature" -> getDrawable(if (isDark(this@ChatActivity)) R.drawable.wallpaper_ralvevan_night else R.drawable.wallpaper_ralvevan_day)!!
            "ocean" -> getDrawable(R.drawable.wallpaper_ralvevan_ocean)!!
            else -> chatGradient(this@ChatActivity, style)
        }
        setImageDrawable(drawable)
        // Blur is clamped to 0..30 and applied only on Android 12 (S) and newer, where
        // RenderEffect exists. Older devices show the wallpaper sharp.
        val blur = AppSettings.blur(this@ChatActivity).coerceIn(0, 30)
        if (blur > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRenderEffect(RenderEffect.createBlurEffect(blur.toFloat(), blur.toFloat(), Shader.TileMode.CLAMP))
        // Records the style this view was built with.
        tag = style
    }

    /**
     * The header row and selectionBar share one 56 dp slot inside bar. selectionBar stays GONE
     * until updateSelection shows it over the hidden header. Top padding is the status-bar inset.
     */
    private fun buildHeader(): View {
        val bar = FrameLayout(this).apply { background = brandGradient(0); setPadding(0, topSystemInset(), 0, 0) }
        header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(headerText("‹", 34f) { finish() }, LinearLayout.LayoutParams(dp(this, 48), dp(this, 56)))
        avatarView = AvatarView(this)
        header.addView(avatarView, LinearLayout.LayoutParams(dp(this, 40), dp(this, 40)).apply { marginEnd = dp(this@ChatActivity, 10) })
        val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        titleView = TextView(this).apply { textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); maxLines = 1 }
        subtitleView = TextView(this).apply { textSize = 13f; setTextColor(0xFFD7EFFB.toInt()); maxLines = 1 }
        texts.addView(titleView); texts.addView(subtitleView)
        header.addView(texts, LinearLayout.LayoutParams(0, dp(this, 56), 1f))
        avatarView.setOnClickListener { openChatInfo() }
        texts.setOnClickListener { openChatInfo() }
        // Call buttons exist only in direct chats, where peer names the callee.
        if (!group) {
            header.addView(headerIcon(R.drawable.ic_call) { startCall(false) }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
            header.addView(headerIcon(R.drawable.ic_videocall) { startCall(true) }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        }
        header.addView(headerText("⋮", 24f) { showChatMenu() }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 56)))
        bar.addView(header, FrameLayout.LayoutParams(MATCH_PARENT, dp(this, 56)))
        selectionBar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE; background = brandGradient(0) }
        selectionBar.addView(headerText("✕", 22f) { clearSelection() }, LinearLayout.LayoutParams(dp(this, 52), dp(this, 56)))
        selectionCount = TextView(this).apply { textSize = 18f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE) }
        selectionBar.addView(selectionCount, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        selectionBar.addView(headerIcon(R.drawable.ic_copy) { copySelected() }, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)))
        selectionBar.addView(headerIcon(R.drawable.ic_forward) { forward(selectedIds.toList()) }, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)))
        selectionBar.addView(headerIcon(R.drawable.ic_delete) { deleteSelected() }, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)))
        bar.addView(selectionBar, FrameLayout.LayoutParams(MATCH_PARENT, dp(this, 56), Gravity.BOTTOM))
        // Runs after titleView, avatarView and subtitleView exist, because bindHeader writes all
        // three.
        bindHeader()
        return bar
    }

    private fun headerText(value: String, size: Float, click: () -> Unit) = TextView(this).apply {
        text = value; textSize = size; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setOnClickListener { click() }
    }

    private fun headerIcon(icon: Int, click: () -> Unit) = ImageView(this).apply {
        setImageResource(icon); imageTintList = ColorStateList.valueOf(Color.WHITE)
        setPadding(dp(this@ChatActivity, 11), dp(this@ChatActivity, 11), dp(this@ChatActivity, 11), dp(this@ChatActivity, 11))
        setOnClickListener { click() }
    }

    /**
     * Prefers display_title, then title. The text "null", which optString gives for a JSON null,
     * counts as absent, and the result is "" when neither value is usable.
     */
    private fun chatTitle() = chat.optString("display_title").takeIf { it.isNotBlank() && it != "null" } ?: chat.optString("title").takeIf { it != "null" }.orEmpty()

    private fun bindHeader() {
        titleView.text = chatTitle()
        avatarView.bind(chatTitle(), chat.optString("avatar_url").takeIf { it.isNotBlank() && it != "null" })
        updateSubtitle()
    }

    // The subtitle shows, in order: typing, the connection while not online, then presence or members.
    private fun updateSubtitle() {
        // Any state other than online or connecting shows as no connection.
        val connection = when (Realtime.connectionState) {
            "online" -> null
            "connecting" -> "Соединение…"
            else -> "Нет подключения"
        }
        subtitleView.text = typingText ?: connection ?: presence
    }

    // Only the answer to the latest request is shown: an earlier one may arrive after it.
    private var presenceRequest = 0

    /**
     * Each call takes a new number, and its answer is applied only if no newer call has started.
     * Example: calls 1 and 2 start and their answers arrive 2 then 1; the answer to 1 is dropped.
     */
    private fun refreshPresence() { val request = ++presenceRequest; thread {
        runCatching {
            val members = JSONArray(Api.request("/chats/$chatId/members"))
            // Groups show the member count and make no user request.
            if (group) "${members.length()} участников" else {
                // The peer is the first member whose id differs from ownId. With no such member
                // the attempt fails quietly and the old subtitle stays.
                val other = (0 until members.length()).map(members::getJSONObject).firstOrNull { it.optString("id") != ownId }
                    ?: error("no peer")
                // If the profile request fails, the member row itself serves as the peer.
                val user = runCatching { JSONObject(Api.request("/users/${other.getString("id")}")) }.getOrDefault(other)
                peer = user
                presenceLabel(user.optBoolean("online"), user.optString("last_seen_at"))
            }
        }.onSuccess { runOnUiThread { if (request == presenceRequest) { presence = it; updateSubtitle() } } }
    } }

    /**
     * Groups open their info screen. A direct chat opens the peer's profile, or does nothing while
     * peer is still null.
     */
    private fun openChatInfo() {
        if (group) startActivity(Intent(this, GroupInfoActivity::class.java).putExtra("chat", chat.toString()))
        else peer?.let { startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", it.toString()).putExtra("chat_id", chatId)) }
    }

    private fun startCall(video: Boolean) {
        // Without a loaded peer a toast explains and no call starts. A blank display_name falls
        // back to the chat title.
        val target = peer ?: return Toast.makeText(this, "Собеседник ещё загружается", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, CallActivity::class.java).putExtra("chat_id", chatId).putExtra("target_id", target.optString("id"))
            .putExtra("target_name", target.optString("display_name").ifBlank { chatTitle() }).putExtra("video", video))
    }

    /**
     * flag and label of the protection item follow the current encryption_enabled, which is read
     * again on every open, and the item is left out in groups.
     */
    private fun showChatMenu() {
        val encrypted = chat.optBoolean("encryption_enabled")
        RalvevanMenu.show(this, chatTitle(), listOfNotNull(
            RalvevanMenu.Item(R.drawable.ic_file, "Медиа, файлы и ссылки") {
                startActivity(Intent(this, ChatMediaActivity::class.java).putExtra("chat_id", chatId).putExtra("title", chatTitle()))
            },
            RalvevanMenu.Item(R.drawable.ic_speaker, "Уведомления") { showMuteMenu() },
            if (group) null else RalvevanMenu.Item(R.drawable.ic_security_shield, if (encrypted) "Отключить защиту" else "Включить защиту",
                encrypted, ChatEncryptionToggleAction(encrypted, this)),
        ))
    }

    // mute_seconds as ProfileActivity sends it: 0 turns sound on, 3600 an hour, -1 for ever.
    private fun showMuteMenu() {
        // Each choice runs its own PATCH thread, and any non-zero value is reported as muted.
        fun setSound(seconds: Int) = thread {
            runCatching { Api.request("/chats/$chatId/settings", "PATCH", JSONObject().put("mute_seconds", seconds)) }
                .onSuccess { runOnUiThread { Toast.makeText(this, if (seconds == 0) "Уведомления включены" else "Уведомления выключены", Toast.LENGTH_SHORT).show() } }
                .onFailure { runOnUiThread { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() } }
        }
        RalvevanMenu.show(this, "Уведомления", listOf(
            RalvevanMenu.Item(R.drawable.ic_speaker, "Включить звук") { setSound(0) },
            RalvevanMenu.Item(R.drawable.ic_mic_off, "Выключить на 1 час") { setSound(3600) },
            RalvevanMenu.Item(R.drawable.ic_mic_off, "Выключить навсегда") { setSound(-1) },
        ))
    }

    /**
     * Runs on its own thread and returns it. Success replaces chat with a copy, as chat.updated
     * does, so readers on other threads see either the old object or the new one.
     */
    fun setChatEncryption(enabled: Boolean) = thread {
        runCatching { JSONObject(Api.request("/chats/$chatId/settings", "PATCH", JSONObject().put("encryption_enabled", enabled))) }
            .onSuccess {
                // Takes the server's echoed flag and falls back to the requested value when the
                // answer lacks it.
                chat = JSONObject(chat.toString()).put("encryption_enabled", it.optBoolean("encryption_enabled", enabled))
                runOnUiThread { Toast.makeText(this, if (enabled) "Защита чата включена" else "Защита чата отключена", Toast.LENGTH_SHORT).show() }
            }
            .onFailure { runOnUiThread { Toast.makeText(this, it.message ?: "Не удалось изменить защиту", Toast.LENGTH_LONG).show() } }
    }

    private fun buildReplyBar(): View {
        replyBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
            setBackgroundColor(Palette.panel(this@ChatActivity)); setPadding(dp(this@ChatActivity, 12), dp(this@ChatActivity, 6), 0, dp(this@ChatActivity, 6))
        }
        replyBar.addView(ImageView(this).apply { setImageResource(R.drawable.ic_reply); imageTintList = ColorStateList.valueOf(Palette.BLUE) }, LinearLayout.LayoutParams(dp(this, 24), dp(this, 24)).apply { marginEnd = dp(this@ChatActivity, 10) })
        replyText = TextView(this).apply { textSize = 14f; maxLines = 2; setTextColor(Palette.text(this@ChatActivity)) }
        replyBar.addView(replyText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        replyBar.addView(TextView(this).apply { text = "✕"; textSize = 18f; gravity = Gravity.CENTER; setTextColor(Palette.secondary(this@ChatActivity)); setOnClickListener { clearReply() } }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 40)))
        return replyBar
    }

    private fun buildComposer(): View {
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Palette.panel(this@ChatActivity))
            // The bottom system inset is added to the bottom padding so the composer sits above
            // the navigation bar.
            setPadding(dp(this@ChatActivity, 4), dp(this@ChatActivity, 4), dp(this@ChatActivity, 4), dp(this@ChatActivity, 4) + bottomSystemInset(this@ChatActivity))
            // Taps on the bar's own background are swallowed, not passed to the list below.
            setOnClickListener { NoOpAction() }
        }
        fun icon(res: Int, click: () -> Unit) = ImageView(this).apply {
            setImageResource(res); imageTintList = ColorStateList.valueOf(Palette.secondary(this@ChatActivity))
            setPadding(dp(this@ChatActivity, 10), dp(this@ChatActivity, 10), dp(this@ChatActivity, 10), dp(this@ChatActivity, 10))
            setOnClickListener { click() }
        }
        composer = EditText(this).apply {
            hint = "Сообщение"; textSize = 16f; maxLines = 5; background = null
            setTextColor(Palette.text(this@ChatActivity)); setHintTextColor(Palette.secondary(this@ChatActivity))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) { onComposerChanged(s?.toString().orEmpty()) }
            })
        }
        // The emoji goes in at the cursor. selectionStart is -1 when there is no cursor, so it is
        // clamped to 0.
        bar.addView(icon(R.drawable.ic_smile) { EmojiPicker.show(this) { composer.text.insert(composer.selectionStart.coerceAtLeast(0), it) } }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        bar.addView(composer, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Gallery permission comes first: READ_MEDIA_IMAGES from Android 13, external-storage read
        // before that.
        bar.addView(icon(R.drawable.ic_attach) { withPermissions(galleryPermissions()) { showAttachmentSheet() } }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        // bindHeldVideo puts its own touch handler on this button. It replays a short tap as this
        // click and turns a long press into held recording.
        bar.addView(icon(R.drawable.ic_video_note) { withPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { videoNote.launch(Intent(this, VideoNoteActivity::class.java)) } }.also(::bindHeldVideo), LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        // A tap with blank text starts or stops voice recording; a tap with text sends it.
        sendButton = icon(R.drawable.ic_mic) { if (composer.text.isBlank()) toggleVoice() else sendText() }
        sendButton.imageTintList = ColorStateList.valueOf(Palette.BLUE)
        bar.addView(sendButton, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        return bar
    }

    private fun onComposerChanged(text: String) {
        // The icon is the mic when the text is blank and nothing is recording, stop while
        // recording, and send otherwise.
        sendButton.setImageResource(if (text.isBlank() && recorder == null) R.drawable.ic_mic else if (recorder != null) R.drawable.ic_stop else R.drawable.ic_send)
        // Clearing the text counts as stopping typing.
        if (text.isBlank()) { stopTyping(); return }
        // typing.start goes out at most every 3 s while typing; 4 s without a change sends typing.stop.
        val now = System.currentTimeMillis()
        // Example: changes at 0 s, 1 s and 3.5 s send typing.start at 0 s and 3.5 s, and
        // typing.stop follows 4 s after the last change.
        if (now - typingSentAt > 3000) {
            typingSentAt = now
            Realtime.send("typing.start", JSONObject().put("chat_id", chatId))
        }
        handler.removeCallbacks(typingStop)
        handler.postDelayed(typingStop, 4000)
    }

    /**
     * Cancels the pending 4 s timer. After this the next change sends typing.start at once,
     * because typingSentAt is back to 0.
     */
    private fun stopTyping() {
        handler.removeCallbacks(typingStop)
        if (typingSentAt == 0L) return
        typingSentAt = 0L
        Realtime.send("typing.stop", JSONObject().put("chat_id", chatId))
    }

    // Ids of the messages that came in (over the socket or as a send's answer), in order: an answer to
    // load() that was asked for before they came lacks them, and they stay.
    private val arrivedIds = CopyOnWriteArrayList<String>()

    /**
     * Fetches the latest messages, decrypts them, caches them and replaces the list. Rows that
     * came in during the request are kept, so a late answer does not erase them.
     */
    fun load() {
        // Marks how many ids had arrived before this request. Only ids added after this mark count
        // as possibly missing from the answer.
        val since = arrivedIds.size
        thread {
            runCatching {
                // Only the latest 100 messages are fetched.
                val array = JSONArray(Api.request("/chats/$chatId/messages?limit=100"))
                E2eeCodec.decryptRows(this, chatId, (0 until array.length()).map(array::getJSONObject))
            }.onSuccess { rows ->
                LocalCache.get(this).saveMessages(chatId, rows)
                runOnUiThread {
                    // Measured against the old list, before replace changes it.
                    val atBottom = !isFarFromBottom()
                    // Example: since = 3 and arrivedIds = [a, b, c, d, e], while the answer holds
                    // d but not e. e is then kept from the current adapter and appended after the
                    // server rows.
                    val late = arrivedIds.drop(since).toSet() - rows.map { it.optString("id") }.toSet()
                    adapter.replace(rows + adapter.snapshot().filter { it.optString("id") in late })
                    // The jump is honoured only on the first successful load and only when
                    // positionOf finds the id (>= 0). Otherwise the first load, or a reader
                    // already at the bottom, goes to the end.
                    val jump = intent.getStringExtra("jump_message_id")?.takeIf { firstLoad }?.let(adapter::positionOf) ?: -1
                    if (jump >= 0) recycler.scrollToPosition(jump) else if (firstLoad || atBottom) scrollToBottom()
                    // The read mark is sent once, after the first successful load.
                    if (firstLoad) thread(block = MarkChatReadTask(this))
                    firstLoad = false
                }
            }.onFailure { error ->
                runOnUiThread { if (adapter.itemCount == 0) Toast.makeText(this, error.message ?: "Ошибка соединения", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Far means the last visible row is more than one above the last row. Example: with 50 rows,
     * last visible 47 is far and 48 is near. An empty list is never far.
     */
    private fun isFarFromBottom(): Boolean {
        val lm = recycler.layoutManager as LinearLayoutManager
        return adapter.itemCount > 0 && lm.findLastVisibleItemPosition() < adapter.itemCount - 2
    }

    private fun scrollToBottom() {
        if (adapter.itemCount > 0) recycler.scrollToPosition(adapter.itemCount - 1)
    }

    fun acceptRealtimeCreated(message: JSONObject) {
        // Only encryption_version 1 rows are decrypted. If decryption fails, the raw row is shown.
        val row = if (message.optInt("encryption_version") == 1) {
            runCatching { E2eeCodec.decryptRows(this, chatId, listOf(message)).first() }.getOrDefault(message)
        } else message
        runOnUiThread {
            // The id is recorded before the row is applied, so a load() already in flight keeps
            // this row.
            arrivedIds += row.optString("id")
            val mine = row.optString("sender_id") == ownId
            val atBottom = !isFarFromBottom()
            val position = adapter.applyRealtimeCreated(row)
            // Own messages always scroll into view. Others scroll only when the reader was at the
            // bottom, which also marks the chat read; otherwise they raise the unseen count.
            if (atBottom || mine) {
                recycler.scrollToPosition(position)
                if (!mine) thread(block = MarkChatReadTask(this))
            } else {
                unseenWhileAway++
                updateBottomIndicator()
            }
            // Pending rows are left out of the cache. The snapshot is taken on the UI thread and
            // saved off it.
            val rows = adapter.snapshot().filterNot { it.optBoolean("pending") }
            thread { LocalCache.get(this).saveMessages(chatId, rows) }
        }
    }

    fun updateBottomIndicator() = bottomButton.setUnreadCount(unseenWhileAway)

    /**
     * Shows the message at once as a pending row. The server's answer goes through
     * acceptRealtimeCreated, and a refusal removes the row by its client id.
     */
    private fun sendText() {
        val text = composer.text.toString().trim()
        if (text.isEmpty()) return
        composer.setText("")
        stopTyping()
        val clientId = UUID.randomUUID().toString()
        val payload = JSONObject().put("kind", "text").put("text", text).put("client_message_id", clientId)
        withMentions(payload, text)
        // The local row copies the payload and adds the client id as its id, with pending, this
        // user as sender and the local time.
        val local = JSONObject(payload.toString()).put("id", clientId).put("sender_id", ownId).put("pending", true).put("created_at", OffsetDateTime.now().toString())
        replyTo?.let { reply ->
            payload.put("reply_to_id", reply.optString("id"))
            // The local row also carries the reply preview. A blank sender_name on the replied
            // message shows as the self label.
            local.put("reply_to_id", reply.optString("id")).put("reply_sender_name", reply.optString("sender_name").ifBlank { "Вы" }).put("reply_text", reply.optString("text"))
            if (quoteStart != null && quoteEnd != null) {
                payload.put("reply_quote_start", quoteStart).put("reply_quote_end", quoteEnd)
                local.put("reply_quote_start", quoteStart).put("reply_quote_end", quoteEnd)
            }
        }
        // Reply state is cleared now, since payload and local already hold it.
        clearReply()
        adapter.addPending(local)
        scrollToBottom()
        thread { post(protect(payload, text)) }
    }

    // A protected direct chat sends the text only as ciphertext; a peer without keys falls back
    // to plain text, with a warning shown once per chat.
    private fun protect(payload: JSONObject, text: String): JSONObject {
        // Groups and chats without encryption_enabled send the payload unchanged.
        if (group || !chat.optBoolean("encryption_enabled")) return payload
        return runCatching {
            val envelope = E2eeCodec.encryptDirect(this, chatId, text)
            // The copy drops text and carries the envelope as a string in ciphertext with version
            // 1, the version acceptRealtimeCreated decrypts.
            JSONObject(payload.toString()).apply { remove("text"); put("encryption_version", 1); put("ciphertext", envelope.toString()) }
        }.getOrElse { error ->
            if (!AppSettings.fallbackWarningSeen(this, chatId)) {
                AppSettings.markFallbackWarningSeen(this, chatId)
                runOnUiThread {
                    AlertDialog.Builder(this).setTitle("Сообщение без шифрования")
                        .setMessage("${error.message ?: "Шифрование недоступно"}. Сообщения этого чата отправляются открыто, пока у собеседника нет ключей.")
                        .setPositiveButton("Понятно", null).show()
                }
            }
            payload
        }
    }

    /** Posts a message; a network failure queues it to SendMessageWorker, the server's refusal is shown and not retried. */
    private fun post(payload: JSONObject) {
        // Runs on the caller's worker thread. A success is handled like a socket event through
        // acceptRealtimeCreated.
        runCatching { JSONObject(Api.request("/chats/$chatId/messages", "POST", payload)) }
            .onSuccess { acceptRealtimeCreated(it) }
            .onFailure { error ->
                val offline = error is IOException
                // The pending row stays on screen while the worker holds the message.
                if (offline) queue(payload)
                runOnUiThread {
                    if (!offline) adapter.applyRealtimeDeleted(payload.optString("client_message_id"))
                    Toast.makeText(this, if (offline) "Нет связи — сообщение отправится позже" else error.message ?: "Сообщение не отправлено", Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun queue(payload: JSONObject) {
        // The worker gets the chat id and the payload exactly as posted, ciphertext included when
        // it was protected.
        val data = Data.Builder().putString("chat_id", chatId).putString("payload", payload.toString()).build()
        // The request waits for a connected network, and retries use a linear 15 s backoff.
        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequest.Builder(SendMessageWorker::class.java)
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15L, TimeUnit.SECONDS)
                .build(),
        )
    }

    /** Writes the @usernames of the text into the payload's "mentions", lower-cased and once each. */
    fun withMentions(payload: JSONObject, text: String): JSONObject {
        // distinct keeps each name's first occurrence. With no names the payload is left without
        // "mentions".
        val names = MessageAdapter.mentionPattern.findAll(text).map(mentionName).distinct().toList()
        if (names.isNotEmpty()) payload.put("mentions", JSONArray(names))
        return payload
    }

    /**
     * Holds the quote range until the next send or clearReply; the bar shows the quoted text in
     * guillemets.
     */
    fun setQuote(message: JSONObject, text: String, start: Int, end: Int) {
        replyTo = message
        quoteStart = start
        quoteEnd = end
        showReplyBar(message, "«$text»")
    }

    private fun setReply(message: JSONObject) {
        replyTo = message
        quoteStart = null
        quoteEnd = null
        showReplyBar(message, messageSummaryText(message))
    }

    private fun showReplyBar(message: JSONObject, text: String) {
        // Own messages show the self label instead of sender_name, and the preview is cut to 90
        // characters.
        val sender = if (message.optString("sender_id") == ownId) "Вы" else message.optString("sender_name")
        replyText.text = "$sender\n${text.take(90)}"
        replyBar.visibility = View.VISIBLE
        // Focus goes back to the composer so the reply can be typed at once.
        composer.requestFocus()
    }

    private fun clearReply() {
        replyTo = null; quoteStart = null; quoteEnd = null
        replyBar.visibility = View.GONE
    }

    /**
     * Returns the started thread. A selected emoji is removed with DELETE and its name URL-encoded
     * as a query parameter; any other is added with POST.
     */
    fun toggleReaction(message: JSONObject, emoji: String, selected: Boolean): Thread = thread {
        val id = message.optString("id")
        runCatching {
            // selected means the reaction is already mine, so the tap removes it.
            if (selected) Api.request("/chats/messages/$id/reactions?emoji=${URLEncoder.encode(emoji, "UTF-8")}", "DELETE")
            else Api.request("/chats/messages/$id/reactions", "POST", JSONObject().put("emoji", emoji))
        }.onSuccess { answer ->
            val updated = JSONObject(answer).apply { if (!has("reaction_actor_id")) put("reaction_actor_id", ownId) }
            // If the server's answer lacks reaction_actor_id, this user is filled in as the actor,
            // so the adapter treats the change as this user's own.
            runOnUiThread { adapter.applyRealtimeReaction(updated) }
        }.onFailure { runOnUiThread { Toast.makeText(this, it.message ?: "Не удалось поставить реакцию", Toast.LENGTH_SHORT).show() } }
    }

    fun openMedia(message: JSONObject) {
        startActivity(Intent(this, MediaViewerActivity::class.java).putExtra("media", adapter.mediaItems()).putExtra("index", adapter.mediaIndex(message)))
    }

    fun openMention(username: String) = thread {
        runCatching {
            // The search may return near matches, so only an exact, case-insensitive username is
            // accepted; the first such user opens.
            val users = JSONArray(Api.request("/users/search?q=" + URLEncoder.encode(username, "UTF-8")))
            (0 until users.length()).map(users::getJSONObject).firstOrNull { it.optString("username").equals(username, ignoreCase = true) }
        }.onSuccess { user ->
            runOnUiThread {
                // No exact match shows a not-found toast instead of a profile.
                if (user == null) Toast.makeText(this, "Пользователь @$username не найден", Toast.LENGTH_SHORT).show()
                else startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", user.toString()))
            }
        }.onFailure { runOnUiThread { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() } }
    }

    /**
     * Passes only the sender's id; ProfileActivity receives no user object here.
     */
    fun openSender(message: JSONObject) {
        startActivity(Intent(this, ProfileActivity::class.java).putExtra("user_id", message.optString("sender_id")).putExtra("chat_id", chatId))
    }

    fun deleteMessage(message: JSONObject, forAll: Boolean) {
        thread(block = DeleteMessagesTask(listOf(message.optString("id")), this, forAll))
    }

    /**
     * Pending rows ignore taps. In selection mode a tap toggles the message; otherwise it opens
     * the message menu.
     */
    fun handleMessageAction(message: JSONObject, view: View, longPress: Boolean) {
        val id = message.optString("id")
        if (message.optBoolean("pending")) return
        if (selectedIds.isNotEmpty()) {
            // remove returns false when the id was absent, and the id is then added; this toggles
            // membership in one step.
            if (!selectedIds.remove(id)) selectedIds.add(id)
            updateSelection()
            return
        }
        showMessageMenu(message)
    }

    private fun updateSelection() {
        adapter.setSelectedMessages(selectedIds.toSet())
        selectionBar.visibility = if (selectedIds.isEmpty()) View.GONE else View.VISIBLE
        // The header goes INVISIBLE, not GONE, so it keeps its 56 dp while the selection bar
        // covers it.
        header.visibility = if (selectedIds.isEmpty()) View.VISIBLE else View.INVISIBLE
        selectionCount.text = "Выбрано: ${selectedIds.size}"
    }

    private fun clearSelection() { selectedIds.clear(); updateSelection() }

    /**
     * The order follows the list, not the order of selection.
     */
    private fun selectedMessages() = adapter.snapshot().filter { it.optString("id") in selectedIds }

    private fun copySelected() {
        // Each message's summary is joined with a blank line between them.
        copy(selectedMessages().joinToString("\n\n", transform = messageSummaryText))
        clearSelection()
    }

    private fun copy(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", text))
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show()
    }

    private fun forward(ids: List<String>) {
        if (ids.isEmpty()) return
        startActivity(Intent(this, ForwardActivity::class.java).putExtra("message_ids", JSONArray(ids).toString()))
        clearSelection()
    }

    private fun deleteSelected() {
        val ids = selectedIds.toList()
        // Delete for everyone is offered only when every selected message is this user's.
        val allMine = selectedMessages().all { it.optString("sender_id") == ownId }
        RalvevanMenu.show(this, "Удалить сообщения: ${ids.size}", listOfNotNull(
            RalvevanMenu.Item(R.drawable.ic_delete, "Удалить у меня", true) { thread(block = DeleteMessagesTask(ids, this, false)); clearSelection() },
            if (allMine) RalvevanMenu.Item(R.drawable.ic_delete, "Удалить у всех", true) { thread(block = DeleteMessagesTask(ids, this, true)); clearSelection() } else null,
        ))
    }

    // The message menu: a row of reactions over the actions, in one sheet held by dialogRef.
    private fun showMessageMenu(message: JSONObject) {
        val dialog = BottomSheetDialog(this)
        val dialogRef = Ref.ObjectRef<BottomSheetDialog>().apply { element = dialog }
        val mine = message.optString("sender_id") == ownId
        // This user's reactions, used to highlight chips and to decide whether a tap adds or
        // removes.
        val myReactions = (message.optJSONArray("my_reactions") ?: JSONArray()).let { a -> (0 until a.length()).map(a::optString).toSet() }
        val root = vertical(this).apply {
            setPadding(dp(this@ChatActivity, 8), dp(this@ChatActivity, 10), dp(this@ChatActivity, 8), dp(this@ChatActivity, 13) + bottomSystemInset(this@ChatActivity))
            background = rounded(Palette.panel(this@ChatActivity), dp(this@ChatActivity, 25).toFloat())
        }
        val chips = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        fun chip(emoji: String, listener: View.OnClickListener) = chips.addView(TextView(this).apply {
            text = emoji; textSize = 24f; gravity = Gravity.CENTER
            // Chips of this user's own reactions get a tinted round background.
            if (emoji in myReactions) background = rounded(0x332AABEE, dp(this@ChatActivity, 20).toFloat())
            setOnClickListener(listener)
        }, LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)))
        // The message's own reactions first, then the quick ones it does not have yet.
        val existing = message.optJSONArray("reactions") ?: JSONArray()
        // Missing or blank emoji entries are skipped.
        val present = (0 until existing.length()).mapNotNull { existing.optJSONObject(it)?.optString("emoji") }.filter { it.isNotBlank() }
        present.forEach { chip(it, PresentReactionChipClickListener(dialogRef, this, message, it, myReactions)) }
        // Quick reactions the message already shows are left out, so none appears twice.
        QUICK_REACTIONS.filter { it !in present }.forEach { chip(it, QuickReactionChipClickListener(dialogRef, this, message, it, myReactions)) }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) })
        val text = messageSummaryText(message)
        val attachments = message.optJSONArray("attachments")
        // Photo ids exist only for image messages. They come from attachments, or from the single
        // attachment_id when attachments is missing. An empty attachments array gives no ids.
        val imageIds = if (message.optString("kind") != "image") emptyList() else attachments?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("id") } }
            ?: listOfNotNull(message.optString("attachment_id").takeIf { it.isNotBlank() })
        val items = listOfNotNull(
            RalvevanMenu.Item(R.drawable.ic_reply, "Ответить") { setReply(message) },
            if (message.optString("text").isNotBlank()) RalvevanMenu.Item(R.drawable.ic_copy, "Копировать") { copy(text) } else null,
            RalvevanMenu.Item(R.drawable.ic_forward, "Переслать") { forward(listOf(message.optString("id"))) },
            RalvevanMenu.Item(R.drawable.ic_pin, if (message.optBoolean("pinned")) "Открепить" else "Закрепить") { thread(block = TogglePinAction(message, this)) },
            if (imageIds.isNotEmpty()) RalvevanMenu.Item(R.drawable.ic_download, "Сохранить фото") { thread(block = SaveAttachmentsAction(imageIds, this)) } else null,
            if (mine && imageIds.size > 1) RalvevanMenu.Item(R.drawable.ic_delete, "Удалить фото из альбома", true) { chooseAlbumPhotoToDelete(message, imageIds) } else null,
            RalvevanMenu.Item(R.drawable.ic_edit, "Выбрать") { selectedIds.add(message.optString("id")); updateSelection() },
            RalvevanMenu.Item(R.drawable.ic_delete, "Удалить у меня", true) { deleteMessage(message, false) },
            if (mine) RalvevanMenu.Item(R.drawable.ic_delete, "Удалить у всех", true, DeleteMessageForAllAction(this, message)) else null,
        )
        // Every row dismisses the sheet before its action runs.
        items.forEach { item -> root.addView(menuRow(item) { dialog.dismiss(); item.onClick() }) }
        dialog.setContentView(root)
        dialog.show()
    }

    private fun menuRow(item: RalvevanMenu.Item, click: () -> Unit) = LinearLayout(this).apply {
        // Rows flagged destructive are drawn red, both icon and label.
        val color = if (item.destructive) 0xFFEF6262.toInt() else Palette.text(this@ChatActivity)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(this@ChatActivity, 12), 0, dp(this@ChatActivity, 12), 0)
        setOnClickListener { click() }
        addView(ImageView(this@ChatActivity).apply {
            setImageResource(item.icon); imageTintList = ColorStateList.valueOf(color)
            setPadding(dp(this@ChatActivity, 9), dp(this@ChatActivity, 9), dp(this@ChatActivity, 9), dp(this@ChatActivity, 9))
        }, LinearLayout.LayoutParams(dp(this@ChatActivity, 44), dp(this@ChatActivity, 44)).apply { marginEnd = dp(this@ChatActivity, 8) })
        addView(TextView(this@ChatActivity).apply { text = item.label; textSize = 16f; setTextColor(color); gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, dp(this@ChatActivity, 50), 1f))
    }

    private fun chooseAlbumPhotoToDelete(message: JSONObject, ids: List<String>) {
        val dialog = BottomSheetDialog(this)
        val dialogRef = Ref.ObjectRef<BottomSheetDialog>().apply { element = dialog }
        val root = vertical(this).apply { setPadding(dp(this@ChatActivity, 12), dp(this@ChatActivity, 12), dp(this@ChatActivity, 12), dp(this@ChatActivity, 13) + bottomSystemInset(this@ChatActivity)) }
        root.addView(TextView(this).apply { text = "Какое фото удалить?"; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(this@ChatActivity)); setPadding(0, 0, 0, dp(this@ChatActivity, 8)) })
        // Labels count from 1 in attachment order. Each row's listener closes this sheet through
        // dialogRef before it asks to confirm.
        ids.forEachIndexed { index, id ->
            val label = "Фото ${index + 1}"
            root.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener(AlbumPhotoDeleteClickListener(dialogRef, label, this@ChatActivity, message, id))
                // Loads a 160 px thumbnail for the attachment.
                addView(ImageView(this@ChatActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; MediaThumbnailLoader.load(this, id, 160) }, LinearLayout.LayoutParams(dp(this@ChatActivity, 52), dp(this@ChatActivity, 52)).apply { marginEnd = dp(this@ChatActivity, 12) })
                addView(TextView(this@ChatActivity).apply { text = label; textSize = 16f; setTextColor(Palette.text(this@ChatActivity)) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 60)))
        }
        dialog.setContentView(root)
        dialog.show()
    }

    /**
     * Called by the adapter when a note expands or collapses; collapsing always hides the floating
     * circle.
     */
    fun onVideoNoteState(message: JSONObject, expanded: Boolean) {
        if (expanded) expandedNote = message
        else {
            // expandedNote is cleared only when the collapsing note is the same one, so another
            // note's collapse keeps it.
            if (expandedNote?.optString("id") == message.optString("id")) expandedNote = null
            hideFloatingVideo()
        }
    }

    // A playing expanded note that scrolled out of view continues in a small floating circle.
    fun updateFloatingVideo() {
        // Hidden when no note is expanded.
        val note = expandedNote ?: return hideFloatingVideo()
        val position = adapter.positionOf(note.optString("id"))
        val lm = recycler.layoutManager as LinearLayoutManager
        // Also hidden when the note is no longer in the list (position < 0) or its row is on
        // screen.
        if (position < 0 || position in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition()) return hideFloatingVideo()
        // A circle that already exists is kept rather than rebuilt.
        if (floatingVideo != null) return
        val size = dp(this, 116)
        val player = LoopingVideoView(this)
        val ring = VideoProgressRingView(this)
        val frame = FrameLayout(this).apply {
            background = rounded(Color.BLACK, 999f)
            clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            elevation = dp(this@ChatActivity, 8).toFloat()
            addView(player, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(ring, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setOnClickListener { FloatingVideoCollapseAction(this@ChatActivity).invoke() }
        }
        content.addView(frame, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
            setMargins(0, topSystemInset() + dp(this@ChatActivity, 66), dp(this@ChatActivity, 10), 0)
        })
        floatingVideo = frame
        floatingPlayer = player
        floatingVideoRing = ring
        val attachmentId = note.optString("attachment_id")
        thread {
            // If the fetch fails, the circle stays empty.
            val file = runCatching { MediaCache.fetch(this, attachmentId) }.getOrNull() ?: return@thread
            runOnUiThread {
                // Binds only if this circle is still the current one. A circle hidden or replaced
                // during the fetch is skipped.
                if (floatingPlayer === player) player.bind(file, false, false, FloatingVideoCollapseAction(this), FloatingVideoProgressListener(this))
            }
        }
    }

    /**
     * Does nothing when no circle exists. The player is released before its frame is removed.
     */
    fun hideFloatingVideo() {
        floatingPlayer?.release()
        floatingVideo?.let { content.removeView(it) }
        floatingVideo = null
        floatingPlayer = null
        floatingVideoRing = null
    }

    fun startLiveLocation(message: JSONObject, period: Int) {
        // Hands the posted location message and its period to LiveLocationService as a foreground
        // service.
        startForegroundService(Intent(this, LiveLocationService::class.java).setAction("com.ralvevan.messenger.START_LIVE_LOCATION")
            .putExtra("message", message.toString()).putExtra("period", period))
    }

    // The location menu: the current point once (period 0), or a live position for a period.
    private fun showLocationMenu() = withPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) {
        RalvevanMenu.show(this, "Геопозиция", listOf(
            RalvevanMenu.Item(R.drawable.ic_location, "Отправить мою геопозицию") { shareLocation(0) },
            RalvevanMenu.Item(R.drawable.ic_location_share, "Транслировать 15 минут") { shareLocation(15 * 60) },
            RalvevanMenu.Item(R.drawable.ic_location_share, "Транслировать 1 час") { shareLocation(60 * 60) },
            RalvevanMenu.Item(R.drawable.ic_location_share, "Транслировать 8 часов") { shareLocation(8 * 60 * 60) },
        ))
    }

    /**
     * Sends the newest last-known fix in one POST. With no fix a toast appears and nothing is
     * sent.
     */
    private fun shareLocation(period: Int) {
        val manager = getSystemService(LocationManager::class.java)
        // Providers that throw or have no fix are skipped, and the newest time wins among the
        // rest.
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { manager?.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
            ?: return Toast.makeText(this, "Геопозиция пока неизвестна — включите определение местоположения", Toast.LENGTH_LONG).show()
        val payload = JSONObject().put("kind", "location").put("latitude", location.latitude).put("longitude", location.longitude)
            .put("client_message_id", UUID.randomUUID().toString())
        // location_accuracy is added only when the fix carries an accuracy.
        if (location.hasAccuracy()) payload.put("location_accuracy", location.accuracy.toDouble())
        // live_period goes only with broadcasts; 0 sends a single point.
        if (period > 0) payload.put("live_period", period)
        thread {
            // On success the row is applied like a socket event, and the period goes to
            // LocationShareCallback.
            runCatching { JSONObject(Api.request("/chats/$chatId/messages", "POST", payload)) }
                .onSuccess { created -> acceptRealtimeCreated(created); runOnUiThread { LocationShareCallback(period, this).invoke(created) } }
                .onFailure { runOnUiThread { Toast.makeText(this, it.message ?: "Не удалось отправить геопозицию", Toast.LENGTH_LONG).show() } }
        }
    }

    // Holding the video-note button records a note from the front camera into a round preview; a
    // second finger pinches the zoom; letting go sends the note to the trimmer.
    private fun bindHeldVideo(button: View) {
        // The permission check runs at the moment the long press fires, so a missing permission
        // prompts instead of recording.
        val start = Runnable { withPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { startHeldVideo() } }
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                // Recording starts one long-press timeout after touch-down, unless the finger
                // lifts first.
                MotionEvent.ACTION_DOWN -> handler.postDelayed(start, ViewConfiguration.getLongPressTimeout().toLong())
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A lift or cancel before the timeout drops the pending start.
                    handler.removeCallbacks(start)
                    // A running overlay or recording stops, and a cancel discards it. With no
                    // recording, a lift inside the long-press timeout is replayed as a click.
                    if (heldRecording != null || heldOverlay != null) stopHeldVideo(event.actionMasked == MotionEvent.ACTION_CANCEL)
                    else if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - event.downTime < ViewConfiguration.getLongPressTimeout()) view.performClick()
                }
            }
            // Consumes every event, so the button's click runs only through performClick.
            true
        }
    }

    /**
     * Set only once the camera is bound and recording starts; the Finalize event nulls it.
     */
    private var heldRecording: Recording? = null
    /**
     * Set as soon as recording is requested, before the camera is ready; stopHeldVideo nulls it.
     */
    private var heldOverlay: View? = null
    /**
     * Read when the recording finalizes: true deletes the file instead of sending it.
     */
    private var heldCancelled = false
    /**
     * Shared with HeldVideoZoomListener and reset to false for each recording.
     */
    private val heldPinch = Ref.BooleanRef()
    /**
     * Built on the first touch that arrives while an overlay is shown.
     */
    private val heldZoom by lazy { ScaleGestureDetector(this, HeldVideoZoomListener(heldPinch, this)) }

    private fun startHeldVideo() {
        // Only one held recording at a time.
        if (heldOverlay != null) return
        val previewView = PreviewView(this)
        val overlay = FrameLayout(this).apply {
            background = rounded(Color.BLACK, 999f); clipToOutline = true
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        content.addView(overlay, FrameLayout.LayoutParams(dp(this, 260), dp(this, 260), Gravity.CENTER))
        heldOverlay = overlay
        heldCancelled = false
        heldPinch.element = false
        videoZoomRatio = 1f
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // If the overlay was removed or replaced before the provider became ready, nothing is
            // bound.
            if (heldOverlay !== overlay) return@addListener
            val provider = future.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val capture = VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build())
            // A 1:1 viewport with fill-center crops both the preview and the recording to a square
            // for the round note.
            val group = UseCaseGroup.Builder().addUseCase(preview).addUseCase(capture)
                .setViewPort(ViewPort.Builder(Rational(1, 1), Surface.ROTATION_0).setScaleType(ViewPort.FILL_CENTER).build()).build()
            // Any earlier binding is dropped before the front camera is bound to this lifecycle.
            provider.unbindAll()
            videoCamera = provider.bindToLifecycle(this, CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build(), group)
            val file = File(cacheDir, "video-note-${System.currentTimeMillis()}.mp4")
            heldRecording = capture.output.prepareRecording(this, FileOutputOptions.Builder(file).build()).withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        // Finalize releases the camera whatever the outcome.
                        provider.unbindAll()
                        videoCamera = null
                        heldRecording = null
                        // The file goes to the trimmer only when not cancelled, without a recorder
                        // error and not empty; otherwise it is deleted.
                        if (!heldCancelled && !event.hasError() && file.length() > 0) {
                            mediaComposer.launch(Intent(this, MediaComposerActivity::class.java).putExtra("path", file.absolutePath).putExtra("kind", "video_note"))
                        } else file.delete()
                    }
                }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun stopHeldVideo(cancel: Boolean) {
        // The overlay goes at once. The file's fate waits for the Finalize event, which reads this
        // flag.
        heldCancelled = cancel
        heldRecording?.stop()
        heldOverlay?.let { content.removeView(it) }
        heldOverlay = null
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // While recording, every touch on the screen feeds the pinch detector, because the second
        // finger can land anywhere. Events are then dispatched as usual.
        if (heldOverlay != null) heldZoom.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    private fun withPermissions(wanted: Array<String>, action: () -> Unit) {
        // Only the missing permissions are requested. If none is missing, the action runs at once.
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return action()
        // The action waits for the permissions callback.
        pendingPermissionAction = action
        permissions.launch(missing.toTypedArray())
    }

    private fun galleryPermissions() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES) else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    // Voice: the first tap records into a cache file, the second stops and opens the trimmer.
    private fun toggleVoice() {
        val active = recorder
        if (active == null) return withPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { startVoice() }
        // stop can throw, for example when recording is stopped right after it starts. The
        // recorder is released regardless.
        runCatching { active.stop() }
        active.release()
        recorder = null
        onComposerChanged(composer.text.toString())
        composer.hint = "Сообщение"
        // An empty file means nothing usable was recorded: a toast appears and the trimmer is not
        // opened.
        val file = recordFile ?: return
        if (file.length() > 0) mediaComposer.launch(Intent(this, MediaComposerActivity::class.java).putExtra("path", file.absolutePath).putExtra("kind", "audio"))
        else Toast.makeText(this, "Запись не получилась", Toast.LENGTH_SHORT).show()
    }

    private fun startVoice() {
        val file = File(cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // Uses the Context constructor from Android 12 and the deprecated no-argument one before
        // that.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        // AAC in MPEG-4 at 44.1 kHz and 64 kbit/s, written to a timestamped cache file.
        runCatching {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioSamplingRate(44_100)
            next.setAudioEncodingBitRate(64_000)
            next.setOutputFile(file.absolutePath)
            next.prepare()
            next.start()
        }.onSuccess {
            recorder = next
            recordFile = file
            composer.hint = "Идёт запись… нажмите ■, чтобы закончить"
            onComposerChanged(composer.text.toString())
        }.onFailure {
            // Any failure releases the recorder and leaves recorder and recordFile unchanged.
            next.release()
            Toast.makeText(this, "Микрофон недоступен", Toast.LENGTH_LONG).show()
        }
    }

    // Uploads a recorded voice message or video note and sends it as its kind.
    private fun sendMedia(file: File, kind: String) = thread {
        runCatching {
            val mime = if (kind == "audio") "audio/mp4" else "video/mp4"
            // No progress is shown for these uploads.
            uploadFile(file, mime, file.name) {}
        }.onSuccess { id ->
            post(JSONObject().put("kind", kind).put("attachment_ids", JSONArray().put(id)).put("client_message_id", UUID.randomUUID().toString()))
        }.onFailure { runOnUiThread { Toast.makeText(this, "Не удалось отправить: ${it.message}", Toast.LENGTH_LONG).show() } }
    }

    private fun sendFile(uri: Uri) = thread {
        runCatching {
            val name = displayName(uri) ?: "file"
            // The content is copied to a cache file because uploadFile takes a File. The copy is
            // deleted only after a successful upload.
            val copy = File(cacheDir, "upload-${UUID.randomUUID()}")
            // Throws when the provider gives no stream, and the failure toast shows.
            contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            val id = uploadFile(copy, contentResolver.getType(uri) ?: "application/octet-stream", name) {}
            copy.delete()
            id
        }.onSuccess { id ->
            post(JSONObject().put("kind", "file").put("attachment_ids", JSONArray().put(id)).put("client_message_id", UUID.randomUUID().toString()))
        }.onFailure { runOnUiThread { Toast.makeText(this, "Не удалось отправить файл: ${it.message}", Toast.LENGTH_LONG).show() } }
    }

    private fun displayName(uri: Uri): String? = runCatching {
        // Null when the provider has no row or the query fails; the caller then uses "file".
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()

    /** POST /attachments as multipart "file"; returns the attachment id. */
    private fun uploadFile(file: File, mime: String, name: String, progress: (Int) -> Unit): String {
        // ProgressFileBody reports progress through the given callback while the body is written.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, ProgressFileBody(file, mime, progress)).build()
        val request = Request.Builder().url("${Api.BASE}/attachments").header("Authorization", "Bearer ${Api.accessToken()}").post(multipart).build()
        return Api.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The error message comes from the JSON "detail" of the answer when present, otherwise
            // a generic upload-error text.
            if (!response.isSuccessful) throw IllegalStateException(runCatching { JSONObject(text).getString("detail") }.getOrNull() ?: "Ошибка загрузки")
            // A successful answer without "id" throws and counts as a failed upload.
            JSONObject(text).getString("id")
        }
    }

    fun showAttachmentSheet() {
        val dialog = BottomSheetDialog(this)
        // The sheet's listeners share three holders. selectedSet keeps the picked URIs in order.
        // selected is the list the send buttons read. galleryAdapter holds the current grid
        // adapter, which is replaced when an album is chosen and closed when the sheet is
        // dismissed.
        val selectedSet = LinkedHashSet<Uri>()
        val selected = Ref.ObjectRef<List<Uri>>().apply { element = emptyList() }
        val galleryAdapter = Ref.ObjectRef<GalleryAdapter>()
        val root = FrameLayout(this).apply { background = rounded(Palette.panel(this@ChatActivity), dp(this@ChatActivity, 24).toFloat()) }
        val column = vertical(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        val albumTitle = TextView(this).apply {
            text = "Все фото  ▾"; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(this@ChatActivity))
            setPadding(dp(this@ChatActivity, 16), dp(this@ChatActivity, 14), dp(this@ChatActivity, 16), dp(this@ChatActivity, 10))
        }
        column.addView(albumTitle)
        // Three columns, with 78 dp of bottom padding so the last row can scroll above the footer.
        val gallery = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@ChatActivity, 3); clipToPadding = false; setPadding(0, 0, 0, dp(this@ChatActivity, 78)) }
        // The grid takes 70 % of the screen height.
        column.addView(gallery, LinearLayout.LayoutParams(MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.7f).toInt()))
        root.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val footer = FrameLayout(this).apply {
            setBackgroundColor(Palette.panel(this@ChatActivity))
            setPadding(dp(this@ChatActivity, 8), dp(this@ChatActivity, 6), dp(this@ChatActivity, 8), dp(this@ChatActivity, 8) + bottomSystemInset(this@ChatActivity))
        }
        val choices = LinearLayout(this).apply { gravity = Gravity.CENTER }
        fun choice(icon: Int, label: String, click: () -> Unit) = choices.addView(vertical(this).apply {
            gravity = Gravity.CENTER; setBackgroundColor(Color.TRANSPARENT); setOnClickListener { click() }
            addView(ImageView(this@ChatActivity).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(Palette.BLUE) }, LinearLayout.LayoutParams(dp(this@ChatActivity, 30), dp(this@ChatActivity, 30)))
            addView(TextView(this@ChatActivity).apply { text = label; textSize = 12f; setTextColor(Palette.secondary(this@ChatActivity)) })
        }, LinearLayout.LayoutParams(0, dp(this, 60), 1f))
        // Each choice closes the sheet before its action.
        choice(R.drawable.ic_file, "Файл") { dialog.dismiss(); filePicker.launch("*/*") }
        choice(R.drawable.ic_location, "Геопозиция") { dialog.dismiss(); showLocationMenu() }
        choice(R.drawable.ic_video_note, "Кружок") { dialog.dismiss(); withPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { videoNote.launch(Intent(this, VideoNoteActivity::class.java)) } }
        val captionRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val caption = EditText(this).apply { hint = "Подпись"; textSize = 16f; maxLines = 3; setTextColor(Palette.text(this@ChatActivity)); setHintTextColor(Palette.secondary(this@ChatActivity)) }
        captionRow.addView(caption, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        captionRow.addView(TextView(this).apply {
            text = "HD"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setTextColor(Palette.BLUE)
            contentDescription = "Отправить оригиналы"
            setOnClickListener { UploadOriginalAction(this@ChatActivity, selected, dialog).invoke() }
        }, LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)))
        captionRow.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_send); imageTintList = ColorStateList.valueOf(Palette.BLUE)
            setPadding(dp(this@ChatActivity, 9), dp(this@ChatActivity, 9), dp(this@ChatActivity, 9), dp(this@ChatActivity, 9))
            setOnClickListener { UploadSelectedAction(this@ChatActivity, caption, dialog, selected).invoke() }
        }, LinearLayout.LayoutParams(dp(this, 46), dp(this, 46)))
        footer.addView(choices, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        footer.addView(captionRow, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(footer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Starts with nothing selected: the choices show and the caption row is hidden.
        updateAttachmentSelection(selected, footer, captionRow, choices, this, caption, emptyList())
        dialog.setContentView(root)
        dialog.behavior.addBottomSheetCallback(AttachmentSheetCallback(caption, footer, selected, this))
        // Closes whichever adapter is current at dismissal.
        dialog.setOnDismissListener { galleryAdapter.element?.close() }
        dialog.show()
        // Albums and all photos are queried off the UI thread after the sheet shows. The album
        // title and the grid become active when they arrive.
        thread {
            val albums = queryAlbums()
            val photos = queryPhotos(null)
            runOnUiThread {
                albumTitle.setOnClickListener(AlbumTitleClickListener(this, albumTitle, albums, galleryAdapter, selectedSet, gallery, selected, footer, choices, captionRow, caption, dialog))
                bindGalleryAdapter(galleryAdapter, this, selectedSet, gallery, selected, footer, captionRow, choices, caption, dialog, photos)
            }
        }
    }

    /** Image URIs of one MediaStore bucket, or of all when albumId is null, newest first. */
    fun queryPhotos(albumId: String?): List<Uri> {
        val uris = mutableListOf<Uri>()
        val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        runCatching {
            // A null album means no selection clause. A failed query leaves the list empty.
            contentResolver.query(
                base, arrayOf(MediaStore.Images.Media._ID),
                albumId?.let { "${MediaStore.Images.Media.BUCKET_ID}=?" }, albumId?.let { arrayOf(it) },
                "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor -> while (cursor.moveToNext()) uris += ContentUris.withAppendedId(base, cursor.getLong(0)) }
        }
        return uris
    }

    private fun queryAlbums(): List<GalleryAlbum> {
        // One entry per bucket id, named by the first row seen. Rows come newest first, so albums
        // are ordered by their newest photo.
        val albums = linkedMapOf<String, String>()
        runCatching {
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME),
                null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows without a bucket id are skipped.
                    val id = cursor.getString(0) ?: continue
                    // A missing bucket name shows as an untitled label.
                    albums.getOrPut(id) { cursor.getString(1) ?: "Без названия" }
                }
            }
        }
        // The all-photos entry with a null id always comes first.
        return listOf(GalleryAlbum(null, "Все фото")) + albums.map { GalleryAlbum(it.key, it.value) }
    }

    /** Decodes the photo at most 2560 px on its long side, turned upright by EXIF, as a cache JPEG. */
    fun preparePhoto(uri: Uri): PreparedPhoto {
        // The first pass reads only the dimensions.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Halves the sample while the next halving still leaves at least 2560 px. Example: a long
        // side of 8000 gives 4000 at sample 2 and 2000 at sample 4, so the sample is 2 and about
        // 4000 px are decoded.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2560) sample *= 2
        val decoded = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: error("Не удалось прочитать фото")
        val rotation = runCatching {
            // EXIF is read from a third stream; any failure counts as no rotation.
            contentResolver.openInputStream(uri)!!.use { ExifInterface(it).rotationDegrees }
        }.getOrDefault(0)
        val upright = if (rotation == 0) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        val longSide = maxOf(upright.width, upright.height)
        // Example: 4000×3000 upright scales to 2560×1920, because each side is multiplied by 2560
        // and divided by the long side.
        val scaled = if (longSide <= 2560) upright else Bitmap.createScaledBitmap(upright, upright.width * 2560 / longSide, upright.height * 2560 / longSide, true)
        val file = File(cacheDir, "upload-${UUID.randomUUID()}.jpg")
        // Written as a JPEG at quality 88, with a random cache name; the upload name is
        // timestamped.
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        return PreparedPhoto(file, "image/jpeg", "photo-${System.currentTimeMillis()}.jpg")
    }

    // A pending album row shows at once; the upload task fills its progress and posts the message.
    private fun pendingAlbum(uris: List<Uri>, caption: String): Pair<String, JSONArray> {
        val clientId = UUID.randomUUID().toString()
        // These same JSON objects sit in the pending row, so writing progress or ids into them
        // changes what that row holds.
        val visual = JSONArray().also { array -> uris.forEach { array.put(JSONObject().put("local_uri", it.toString()).put("progress", 0)) } }
        adapter.addPending(JSONObject().put("id", clientId).put("client_message_id", clientId).put("kind", "image").put("sender_id", ownId)
            .put("pending", true).put("text", caption).put("attachments", visual).put("created_at", OffsetDateTime.now().toString()))
        scrollToBottom()
        return clientId to visual
    }

    fun uploadPhotoQueue(uris: List<Uri>, caption: String) {
        if (uris.isEmpty()) return
        val (clientId, visual) = pendingAlbum(uris, caption)
        // Reply and quote are captured before clearReply so the upload task still carries them.
        val replyId = replyTo?.optString("id")
        val start = quoteStart
        val end = quoteEnd
        clearReply()
        thread(block = UploadPhotoQueueTask(uris, clientId, caption, this, replyId, start, end, visual))
    }

    // Originals: the files as they are, no recompression and no caption.
    fun uploadOriginalPhotoQueue(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val (clientId, visual) = pendingAlbum(uris, "")
        // Uploads one file at a time in selection order; the first failure stops the loop and no
        // message is posted.
        thread {
            runCatching {
                val ids = JSONArray()
                uris.forEachIndexed { index, uri ->
                    val copy = File(cacheDir, "original-${UUID.randomUUID()}")
                    contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                    // Each upload reports progress for its own index of the pending row.
                    val id = uploadFile(copy, contentResolver.getType(uri) ?: "image/jpeg", displayName(uri) ?: copy.name, UploadProgressListener(visual, index, this, clientId))
                    copy.delete()
                    ids.put(id)
                    // Marks the finished photo with its server id and 100 % progress.
                    visual.optJSONObject(index)?.put("id", id)?.put("progress", 100)
                }
                ids
            }.onSuccess { ids ->
                post(JSONObject().put("kind", "image").put("attachment_ids", ids).put("client_message_id", clientId))
            }.onFailure { runOnUiThread { Toast.makeText(this, "Не удалось отправить оригиналы: ${it.message}", Toast.LENGTH_LONG).show() } }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reconnects and refreshes presence each time the screen comes back.
        Realtime.connect()
        refreshPresence()
    }

    override fun onPause() {
        // Leaving the screen sends typing.stop if one is outstanding.
        stopTyping()
        super.onPause()
    }

    @Deprecated("Selection and the reply bar close before the screen does.")
    override fun onBackPressed() {
        // Back first clears a selection, then closes the reply bar, and only then leaves.
        when {
            selectedIds.isNotEmpty() -> clearSelection()
            replyBar.visibility == View.VISIBLE -> clearReply()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        Realtime.remove(realtime)
        handler.removeCallbacksAndMessages(null)
        // A running voice recording is stopped and released. Its file is not sent.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        hideFloatingVideo()
        // Marked cancelled before stop, so the Finalize handler deletes the file of a held
        // recording.
        heldCancelled = true
        heldRecording?.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Quick reactions, in the order their chips appear after the message's own.
         */
        private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "👏")

        // A reaction in the message menu, quick or already present: the menu closes, then the reaction toggles.
        fun onReactionChipClick(dialog: Ref.ObjectRef<BottomSheetDialog>, activity: ChatActivity, message: JSONObject, emoji: String, myReactions: Set<String>, view: View) {
            dialog.element?.dismiss()
            // An emoji in myReactions is already this user's, so the toggle removes it.
            activity.toggleReaction(message, emoji, emoji in myReactions)
        }

        // One photo of the album chooser: after a confirmation its attachment is deleted.
        fun confirmAlbumPhotoDelete(dialog: Ref.ObjectRef<BottomSheetDialog>, label: String, activity: ChatActivity, message: JSONObject, attachmentId: String, view: View) {
            // The chooser sheet closes first. Deletion runs on a worker thread only after the
            // positive button.
            dialog.element?.dismiss()
            AlertDialog.Builder(activity).setTitle("Удалить ${label.lowercase()}?").setMessage("Фото исчезнет из альбома у всех участников.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить") { _, _ -> thread(block = DeleteAlbumPhotoTask(activity, message, attachmentId)) }
                .show()
        }

        // The album title of the attachment sheet: a list of albums, and the chosen one rebinds the gallery.
        fun showAlbumMenu(activity: ChatActivity, albumTitle: TextView, albums: List<GalleryAlbum>, galleryAdapter: Ref.ObjectRef<GalleryAdapter>, selectedSet: LinkedHashSet<Uri>, gallery: RecyclerView, selected: Ref.ObjectRef<List<Uri>>, footer: FrameLayout, choices: LinearLayout, captionRow: LinearLayout, caption: EditText, dialog: BottomSheetDialog, view: View) {
            // One action object serves every album item.
            val action = GalleryAlbumSelectedAction(activity, albumTitle, gallery, galleryAdapter, selected, selectedSet, dialog, footer, choices, captionRow, caption)
            RalvevanMenu.show(activity, "Альбомы", albums.map { album -> RalvevanMenu.Item(R.drawable.ic_file, album.name) { action(album) } })
        }

        // Shares the selection and shows the caption row instead of the choices while anything is selected.
        fun updateAttachmentSelection(selected: Ref.ObjectRef<List<Uri>>, footer: FrameLayout, captionRow: LinearLayout, choices: LinearLayout, activity: ChatActivity, caption: EditText, items: List<Uri>) {
            selected.element = items
            captionRow.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            choices.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            // Forces the footer visible and animates it back to full opacity and its resting
            // position, whatever state it was left in.
            footer.visibility = View.VISIBLE
            footer.animate().alpha(1f).translationY(0f).setDuration(150).start()
            if (items.isEmpty()) caption.clearFocus()
        }

        fun bindGalleryAdapter(galleryAdapter: Ref.ObjectRef<GalleryAdapter>, activity: ChatActivity, selectedSet: LinkedHashSet<Uri>, gallery: RecyclerView, selected: Ref.ObjectRef<List<Uri>>, footer: FrameLayout, captionRow: LinearLayout, choices: LinearLayout, caption: EditText, dialog: BottomSheetDialog, items: List<Uri>) {
            // The preview listener gets the same holder, so it sees any later adapter replacement.
            val next = GalleryAdapter(
                activity, items, selectedSet,
                PreviewOpenListener(activity, items, selectedSet, galleryAdapter, selected, footer, captionRow, choices, caption, dialog),
                AttachmentSelectionUpdater(selected, footer, captionRow, choices, activity, caption),
            )
            // The holder and the grid switch to the new adapter together; the previous adapter is
            // not closed here.
            galleryAdapter.element = next
            gallery.adapter = next
        }
    }
}
