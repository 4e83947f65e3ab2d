/*
 * The main screen after login. It builds a shell of a top bar, a content frame and a floating
 * button, then swaps one section at a time into the content frame: the chat list, new
 * conversation, new group, contacts or profile. The chat list is kept current by realtime events,
 * by a poll every 5 seconds while the activity is resumed, and by a local cache. Network calls run
 * on worker threads and post their results back with runOnUiThread. The shared `section` counter
 * is 0 only while the chat list is shown, and late callbacks check it before touching views.
 * buildHomeShell must run before any show* method, because those methods use content, title and
 * fab.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlin.math.abs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    /**
     * The frame that every section clears and refills; buildHomeShell replaces it with a new one
     * each time it runs.
     */
    private lateinit var content: FrameLayout
    /**
     * The top bar's second child, taken by index. On the chat list it shows the connection text
     * and elsewhere the section name, and applyDrawerThemeInPlace reads it back to decide which
     * section to reopen.
     */
    private lateinit var title: TextView
    private lateinit var fab: TextView
    /**
     * 0 while the chat list is shown. Each call to base increments it, so any other screen has a
     * non-zero value, and callbacks that check for 0 ignore results that arrive after the user has
     * left the list.
     */
    private var section = 0
    /**
     * Last connection text from realtime events. It is kept while other sections are open so
     * showChats can restore it, and the drawer treats it as online only when it equals "Чаты".
     */
    private var connectionTitle = "Соединение…"
    /**
     * Last list returned by the active live-locations endpoint. A banner click opens its first
     * entry, and refreshChats shows no empty placeholder while it is non-empty.
     */
    private var activeLiveLocations: List<JSONObject> = emptyList()
    private var liveLocationBanner: LinearLayout? = null
    private var chatListView: RecyclerView? = null
    /**
     * Raw screen coordinates recorded at ACTION_DOWN; drawer swipe distances are measured from
     * here.
     */
    private var drawerDownX = 0f
    private var drawerDownY = 0f
    /**
     * Cleared once a move goes leftward or drifts vertically beyond the touch slop; after that,
     * the current touch can no longer open the drawer.
     */
    private var drawerGesturePossible = false
    /**
     * Non-null only while the drawer follows the finger; dispatchTouchEvent feeds it every move
     * and finishes it on up or cancel.
     */
    private var drawerGesture: HomeDrawer.GestureController? = null
    private var chats: ChatAdapter? = null
    // True from the start of a pinned-row drag until the row is dropped; refreshes wait meanwhile.
    private var dragStarted = false
    /**
     * One main-looper handler shared by the debounced refresh, the 5-second poll and the typing
     * expiries.
     */
    private val chatRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * One-shot refresh. Callers remove it before posting it again, so a burst of events produces a
     * single request after the last delay.
     */
    private val chatRefresh = Runnable {
        if (section == 0) refreshChats()
    }
    /**
     * Reposts itself every 5000 ms. onResume starts it and onPause removes it, so polling runs
     * only while the activity is in front, and it refreshes only when the chat list is shown.
     */
    private val presenceRefresh = object : Runnable {
        override fun run() {
            if (section == 0) refreshChats()
            chatRefreshHandler.postDelayed(this, 5_000)
        }
    }
    /**
     * Pending label-clearing runnable for each chat id. Each new typing.started replaces the
     * entry, so the label lasts 2500 ms after the most recent event for that chat.
     */
    private val typingExpiry = mutableMapOf<String, Runnable>()
    /**
     * Second step of the avatar flow: a successful editor result URI is uploaded on a worker
     * thread.
     */
    private val avatarEditor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val uri = it.data?.data
        if (it.resultCode == RESULT_OK && uri != null) thread { uploadAvatar(uri) }
    }
    /**
     * First step of the avatar flow: the picked content URI goes to AvatarEditorActivity with a
     * read grant so that activity can open it; a cancelled pick gives null and does nothing.
     */
    private val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) avatarEditor.launch(Intent(this, AvatarEditorActivity::class.java).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
    /**
     * Listener registered with Realtime in onCreate. Every view change inside goes through
     * runOnUiThread, so the listener does not depend on the thread it is called from.
     */
    private val realtime: (JSONObject) -> Unit = { event ->
        fun scheduleChatListRefresh(messageUpdated: Boolean) = runOnUiThread {
            // Removing any pending chatRefresh before posting collapses bursts: message.updated
            // waits 900 ms after the last event, and the other list events wait 180 ms.
            if (section == 0) {
                chatRefreshHandler.removeCallbacks(chatRefresh)
                chatRefreshHandler.postDelayed(chatRefresh, if (messageUpdated) 900L else 180L)
            }
        }
        when (event.optString("event")) {
            "connection.online" -> showConnection("Чаты")
            "connection.connecting" -> showConnection("Соединение…")
            "connection.offline" -> showConnection("Нет подключения")
        }
        val data = event.optJSONObject("data")
        when (event.optString("event")) {
            "message.created" -> data?.let { message ->
                runOnUiThread {
                    // A new message is applied to the list at once from the event payload; a full
                    // reload 650 ms later then replaces the list with the server's rows.
                    if (section == 0) {
                        // Version 1 payloads are decrypted on a copy made through toString, so the
                        // event object is never changed. If decryption throws, a copy with
                        // locked-message text is used instead.
                        val preview = if (message.optInt("encryption_version") == 1) {
                            runCatching { E2eeCodec.decryptRows(this, message.optString("chat_id"), listOf(JSONObject(message.toString()))).first() }
                                .getOrDefault(JSONObject(message.toString()).put("text", "🔒 Зашифрованное сообщение"))
                        } else JSONObject(message.toString())
                        chats?.applyRealtimeMessage(preview, Api.user()?.optString("id").orEmpty())
                        // The adapter's updated rows are cached so the next showChats starts from
                        // this state.
                        chats?.snapshot()?.let { LocalCache.get(this).saveChats(it) }
                        chatRefreshHandler.removeCallbacks(chatRefresh); chatRefreshHandler.postDelayed(chatRefresh, 650)
                    }
                }
            }
            "message.updated", "chat.updated", "chat.created", "chat.removed", "message.deleted", "chat.read", "user.updated" -> scheduleChatListRefresh(event.optString("event") == "message.updated")
            "typing.started" -> data?.let { typing ->
                runOnUiThread {
                    if (section == 0) {
                        // The chat kind comes from the adapter snapshot. A chat not in the list is
                        // treated as non-group and shows only the verb, and a blank sender name
                        // falls back to "Пользователь".
                        val chatId = typing.optString("chat_id")
                        val name = typing.optString("user_name").ifBlank { "Пользователь" }
                        val chat = chats?.snapshot()?.firstOrNull { it.optString("id") == chatId }
                        val text = if (chat?.optString("kind") == "group") "$name печатает…" else "печатает…"
                        chats?.setTyping(chatId, text)
                        // Cancels the previous expiry for the same chat. With events at 0 ms and
                        // 2000 ms, the label clears at 4500 ms instead of 2500 ms.
                        typingExpiry.remove(chatId)?.let(chatRefreshHandler::removeCallbacks)
                        val expire = Runnable {
                            chats?.setTyping(chatId, null)
                            typingExpiry.remove(chatId)
                        }
                        typingExpiry[chatId] = expire
                        chatRefreshHandler.postDelayed(expire, 2500)
                    }
                }
            }
            "typing.stopped" -> data?.let {
                // Unlike typing.started, this runs without a section check and clears the label
                // immediately.
                runOnUiThread {
                    val chatId = it.optString("chat_id")
                    typingExpiry.remove(chatId)?.let(chatRefreshHandler::removeCallbacks)
                    chats?.setTyping(chatId, null)
                }
            }
        }
        if (event.optString("event") == "call.offer") event.optJSONObject("data")?.let { offer ->
            if (CallActivity.activeCallId != offer.optString("call_id")) runOnUiThread {
                // The whole offer is passed as a JSON string, along with the separate fields read
                // from it.
                startActivity(Intent(this, CallActivity::class.java).putExtra("incoming", true).putExtra("offer", offer.toString()).putExtra("chat_id", offer.optString("chat_id")).putExtra("call_id", offer.optString("call_id")).putExtra("caller_id", offer.optString("from_user_id")).putExtra("caller_name", offer.optString("from_user_name")).putExtra("video", offer.optBoolean("video")))
            }
        }
    }

    /**
     * The shell is built before Realtime connects and before showChats runs, because showChats
     * uses content, title and fab; showConnection also returns early until title exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request is made only
        // there; the request code 20 is not handled anywhere in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 20)
        buildHomeShell()
        // The listener is added before connect, so the first connection-state events reach
        // showConnection.
        Realtime.add(realtime)
        Realtime.connect()
        registerPush()
        showChats()
        UpdateManager.showWhatsNewIfNeeded(this)
        UpdateManager.check(this)
    }

    /**
     * Builds the view tree from scratch and calls setContentView, so content, title and fab are
     * rebound to new views; callers must open a section afterwards to fill content.
     */
    private fun buildHomeShell() {
        val root = FrameLayout(this).apply { setBackgroundColor(Palette.screen(this@HomeActivity)) }
        val shell = vertical(this)
        // topBar's second child is the title; the brand art is inserted at index 2, right after
        // it.
        shell.addView(topBar(this, connectionTitle, "☰", { showDrawer() }, "⌕", { showSearch() }).also { bar ->
            title = bar.getChildAt(1) as TextView
            bar.addView(BrandHeaderArtView(this), 2, LinearLayout.LayoutParams(dp(this, 70), dp(this, 54)))
        })
        content = FrameLayout(this).apply { setBackgroundColor(Palette.screen(this@HomeActivity)) }
        // Height 0 with weight 1 makes the content frame take all the space below the top bar.
        shell.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(shell, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        fab = TextView(this).apply {
            text = "✎"; textSize = 27f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            background = rounded(Palette.BLUE, dp(this@HomeActivity, 28)); elevation = dp(this@HomeActivity, 8).toFloat()
            setOnClickListener { showSearch() }
        }
        // The bottom margin adds the system bottom inset, so the button sits 22dp above the
        // navigation area rather than under it.
        root.addView(fab, FrameLayout.LayoutParams(dp(this, 56), dp(this, 56), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(this@HomeActivity, 18), dp(this@HomeActivity, 22) + bottomSystemInset(this@HomeActivity)) })
        setContentView(root)
    }

    /** Rebuilds the shell in place and reopens the section that was shown before. */
    internal fun applyDrawerThemeInPlace() {
        // The section is identified by the title text. On the chat list the title holds a
        // connection phrase that matches none of the names, so it falls through to showChats.
        val currentSection = if (::title.isInitialized) title.text.toString() else "Чаты"
        buildHomeShell()
        when (currentSection) {
            "Новая беседа" -> showSearch()
            "Новая группа" -> showNewGroup()
            "Контакты" -> showContacts()
            "Мой профиль" -> showProfile()
            else -> showChats()
        }
    }

    /**
     * The text is stored even before title exists and is shown only on the chat list; other
     * sections pick it up when showChats runs.
     */
    private fun showConnection(text: String) {
        connectionTitle = text
        if (!::title.isInitialized) return
        runOnUiThread { if (section == 0) title.text = connectionTitle }
    }

    internal fun showDrawer(animateOpen: Boolean = true) {
        // On the chat list the drawer is told the current connection text; elsewhere it gets the
        // section name from the title.
        val currentSection = if (section == 0) connectionTitle else title.text.toString()
        val user = Api.user() ?: JSONObject()
        HomeDrawer.show(this, user, connectionTitle == "Чаты", currentSection, drawerActions(), animateOpen)
    }

    /**
     * Eight positional actions whose order must match HomeDrawer.Actions; the second and fifth
     * both open the username search.
     */
    private fun drawerActions() = HomeDrawer.Actions(
        { showChats() },
        { showSearch() },
        { showNewGroup() },
        { showContacts() },
        { showSearch() },
        { startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", Api.user()?.toString())) },
        { startActivity(Intent(this, SettingsActivity::class.java)) },
        { showSecurityAndLogout() },
    )

    /**
     * Same arguments as showDrawer, but opened without animation at the given progress and in
     * interactive mode; dispatchTouchEvent drives the returned controller, which may be null.
     */
    private fun beginDrawerGesture(progress: Float): HomeDrawer.GestureController? {
        val currentSection = if (section == 0) connectionTitle else title.text.toString()
        return HomeDrawer.show(this, Api.user() ?: JSONObject(), connectionTitle == "Чаты", currentSection, drawerActions(), animateOpen = false, initialProgress = progress, interactive = true)
    }

    private fun showSecurityAndLogout() {
        RalvevanMenu.show(this, "Безопасность и выход", listOf(
            RalvevanMenu.Item(R.drawable.ic_security_shield, "Сменить пароль", onClick = { showPasswordChange() }),
            RalvevanMenu.Item(R.drawable.ic_settings, "Оформление и безопасность", onClick = { startActivity(Intent(this, SettingsActivity::class.java)) }),
            RalvevanMenu.Item(R.drawable.ic_logout, "Выйти из аккаунта", destructive = true, onClick = { confirmLogout() }),
        ))
    }

    /**
     * The positive button's listener is replaced in the show listener, so invalid input shows a
     * toast and leaves the dialog open instead of dismissing it.
     */
    private fun showPasswordChange() {
        val form = vertical(this).apply { setPadding(dp(this@HomeActivity, 20), dp(this@HomeActivity, 4), dp(this@HomeActivity, 20), 0); setBackgroundColor(Color.TRANSPARENT) }
        fun input(hint: String) = EditText(this).apply {
            setHint(hint); isSingleLine = true; textSize = 16f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setTextColor(Palette.text(this@HomeActivity)); setHintTextColor(Palette.secondary(this@HomeActivity)); setPadding(dp(this@HomeActivity, 15), 0, dp(this@HomeActivity, 15), 0); background = rounded(if (isDark(this@HomeActivity)) 0xFF172233.toInt() else 0xFFF5F8FC.toInt(), dp(this@HomeActivity, 14), Palette.divider(this@HomeActivity), dp(this@HomeActivity, 1))
        }
        val currentPassword = input("Текущий пароль")
        val newPassword = input("Новый пароль — минимум 10 символов")
        form.addView(currentPassword, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)).apply { bottomMargin = dp(this@HomeActivity, 10) })
        form.addView(newPassword, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)))
        val dialog = AlertDialog.Builder(this).setTitle("Сменить пароль").setView(form).setNegativeButton("Отмена", null).setPositiveButton("Сменить", null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val current = currentPassword.text.toString(); val next = newPassword.text.toString()
                // A 9-character new password or a blank current password is rejected locally.
                // Otherwise the button is disabled until changePassword finishes, which blocks
                // double submits.
                if (current.isBlank() || next.length < 10) Toast.makeText(this, "Введите текущий пароль и новый — не короче 10 символов", Toast.LENGTH_SHORT).show()
                else { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false; thread { changePassword(current, next, dialog) } }
            }
        }
        dialog.show()
    }

    /**
     * On confirm, the realtime connection is closed before the session is cleared; the activity
     * then opens login and finishes.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this).setTitle("Выйти из аккаунта?").setMessage("Для повторного входа потребуется пароль.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти") { _, _ -> Realtime.close(); Api.logout(); startActivity(Intent(this, LoginActivity::class.java)); finish() }
            .show()
    }

    /**
     * Increments section instead of setting it, so each navigation gets a new non-zero value. It
     * clears content, sets the title and hides the button unless showFab is true.
     */
    private fun base(name: String, showFab: Boolean = false) { section++; content.removeAllViews(); title.text = name; fab.visibility = if (showFab) View.VISIBLE else View.GONE }
    /**
     * Clears any QR icon left by qrFab before restoring the pencil text.
     */
    private fun composeFab() { fab.text = "✎"; fab.contentDescription = "Новая беседа"; fab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); fab.setOnClickListener { showSearch() } }
    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are set to a 25dp square;
     * mutate keeps the white tint from reaching other users of the drawable.
     */
    private fun qrFab() { fab.text = ""; fab.includeFontPadding = false; fab.compoundDrawablePadding = 0; fab.contentDescription = "Сканировать QR-код контакта"; fab.setCompoundDrawables(ContextCompat.getDrawable(this, R.drawable.ic_qr_code)?.mutate()?.apply { setTint(Color.WHITE); setBounds(0, 0, dp(this@HomeActivity, 25), dp(this@HomeActivity, 25)) }, null, null, null); fab.gravity = Gravity.CENTER; fab.setOnClickListener { startActivity(Intent(this, QrScannerActivity::class.java)) } }

    /**
     * Sets section to 0 directly instead of calling base. It builds a new list, adapter and banner
     * each time, shows cached chats at once, then asks the server.
     */
    fun showChats() {
        section = 0
        content.removeAllViews()
        title.text = connectionTitle
        fab.visibility = View.VISIBLE
        composeFab()
        content.addView(ChatListBackdrop(this), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val recycler = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            // With no item animator, a full replace and drag moves redraw rows without animation.
            itemAnimator = null
            setBackgroundColor(Color.TRANSPARENT)
            clipToPadding = false
        }
        // lateinit because the adapter's drag callback must reach the touch helper, which is
        // created after the adapter.
        lateinit var touchHelper: ItemTouchHelper
        // Adapter callbacks, in order: open the chat, start a drag from a row (parents are asked
        // not to intercept the touch first), and show the chat's action menu.
        val adapter = ChatAdapter(mutableListOf(), { openChat(it) }, { holder, _ ->
            chatListView?.parent?.requestDisallowInterceptTouchEvent(true)
            touchHelper.startDrag(holder)
        }, { chatActions(it) })
        // Only up and down drags are allowed; swipe directions are 0, so rows cannot be swiped
        // away.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Long-press dragging is off; drags start only through the adapter callback.
            override fun isLongPressDragEnabled(): Boolean = false
            // The adapter decides which positions may swap, and move reports whether the swap
            // happened.
            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = adapter.canMove(current.adapterPosition, target.adapterPosition)
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = adapter.move(viewHolder.adapterPosition, target.adapterPosition)
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // Marks that a real drag began, so clearView saves the order only after a drag and
                // refreshChats skips replacing the list meanwhile.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) dragStarted = true
            }
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                (recyclerView.parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(false)
                // Parent interception is allowed again, the pinned order is saved if a drag
                // happened, and the flag is reset for the next drag.
                if (dragStarted) persistPinnedOrder(adapter)
                dragStarted = false
            }
            // Swipe is disabled above, so this is never expected to do anything.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
        })
        touchHelper.attachToRecyclerView(recycler)
        chats = adapter
        chatListView = recycler
        recycler.adapter = adapter
        content.addView(recycler, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Banner for active live-location sharing. It starts hidden, and
        // refreshActiveLiveLocations shows it and sets the text of the child tagged "label".
        val banner = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            setPadding(dp(this@HomeActivity, 12), 0, dp(this@HomeActivity, 7), 0)
            background = rounded(if (isDark(this@HomeActivity)) 0xF21A2D3D.toInt() else 0xF5FFFFFF.toInt(), dp(this@HomeActivity, 18), if (isDark(this@HomeActivity)) 0x33FFFFFF else 0x28627F90, dp(this@HomeActivity, 1))
            elevation = dp(this@HomeActivity, 9).toFloat()
            addView(ImageView(this@HomeActivity).apply { setImageResource(R.drawable.ic_location_share); imageTintList = ColorStateList.valueOf(Palette.BLUE); setPadding(dp(this@HomeActivity, 5), dp(this@HomeActivity, 5), dp(this@HomeActivity, 5), dp(this@HomeActivity, 5)) }, LinearLayout.LayoutParams(dp(this@HomeActivity, 38), dp(this@HomeActivity, 38)).apply { marginEnd = dp(this@HomeActivity, 7) })
            addView(TextView(this@HomeActivity).apply { tag = "label"; textSize = 14.5f; setTypeface(Typeface.DEFAULT_BOLD); setTextColor(Palette.text(this@HomeActivity)); gravity = Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            addView(TextView(this@HomeActivity).apply {
                text = "Остановить"; textSize = 13f; setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER; setTextColor(0xFFFF6068.toInt()); setPadding(dp(this@HomeActivity, 10), 0, dp(this@HomeActivity, 10), 0)
                background = rounded(if (isDark(this@HomeActivity)) 0x442F2028 else 0xFFFFEFF0.toInt(), dp(this@HomeActivity, 13))
                setOnClickListener { stopAllLiveLocations() }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(this@HomeActivity, 38)))
            // Tapping the banner body opens the first active location; the stop button has its own
            // listener.
            setOnClickListener { activeLiveLocations.firstOrNull()?.let { YandexLocationPreviewView.open(this@HomeActivity, it) } }
        }
        // The banner floats over the top of the list; refreshActiveLiveLocations pads the list so
        // the first row is not hidden.
        content.addView(banner, FrameLayout.LayoutParams(MATCH_PARENT, dp(this, 58), Gravity.TOP).apply { leftMargin = dp(this@HomeActivity, 8); rightMargin = dp(this@HomeActivity, 8); topMargin = dp(this@HomeActivity, 7) })
        liveLocationBanner = banner

        // An empty cache is skipped, so the adapter keeps its empty list until the network
        // answers.
        LocalCache.get(this).chats().takeIf { it.isNotEmpty() }?.let(adapter::replace)
        refreshChats(); refreshActiveLiveLocations()
    }

    /**
     * The ids are read on the UI thread before the worker starts, and the new order is cached
     * locally first. If the server rejects it, the list is reloaded so the server's order replaces
     * the local one.
     */
    fun persistPinnedOrder(adapter: ChatAdapter) {
        val ids = adapter.pinnedIds()
        LocalCache.get(this).saveChats(adapter.snapshot())
        thread {
            runCatching { Api.request("/chats/settings/pinned-order", "PUT", JSONObject().put("chat_ids", JSONArray(ids))) }.onFailure {
                runOnUiThread {
                    Toast.makeText(this, "Порядок закреплённых чатов не сохранился — обновляю список", Toast.LENGTH_SHORT).show()
                    refreshChats()
                }
            }
        }
    }

    /**
     * Volatile because it is set on the UI thread and cleared on a worker. A call made while a
     * request is pending returns at once instead of queueing.
     */
    @Volatile
    private var chatRefreshInFlight = false
    private fun refreshChats() {
        val adapter = chats ?: return
        if (chatRefreshInFlight) return
        chatRefreshInFlight = true
        thread {
            // Decryption of previews runs on the worker thread, and the decrypted rows are cached.
            runCatching { JSONArray(Api.request("/chats")).let { array -> decryptChatPreviews((0 until array.length()).map(array::getJSONObject)) } }
                .onSuccess { rows ->
                    LocalCache.get(this).saveChats(rows)
                    runOnUiThread {
                        // Rows are applied only if this adapter is still current, the chat list is
                        // still shown and no drag is in progress.
                        if (chats === adapter && section == 0 && !dragStarted) {
                            adapter.replace(rows)
                            // The empty placeholder is skipped while the live-location banner has
                            // entries to show; at most one is shown, and none once rows are there.
                            content.findViewWithTag<View>("empty")?.let(content::removeView)
                            if (rows.isEmpty() && activeLiveLocations.isEmpty()) empty("Здесь появятся ваши чаты", "Нажмите ✎, чтобы начать переписку")
                        }
                    }
                }
                .onFailure { if (adapter.itemCount == 0) showError(it) }
            chatRefreshInFlight = false
            // Live locations are refreshed after every chat fetch, whether it succeeded or failed.
            refreshActiveLiveLocations()
        }
    }

    private fun refreshActiveLiveLocations() = thread {
        runCatching { JSONArray(Api.request("/chats/live-locations/active")).let { array -> (0 until array.length()).map(array::getJSONObject) } }
            .onSuccess { active -> runOnUiThread {
                // The server list is applied only if the chat list is still shown; otherwise it is
                // dropped.
                if (section != 0) return@runOnUiThread
                activeLiveLocations = active
                val banner = liveLocationBanner ?: return@runOnUiThread
                // The 72dp top padding clears the 58dp banner plus its 7dp top margin. The label
                // uses the singular form for 1 and the count form otherwise, e.g. 3 gives "в 3
                // чатов".
                banner.visibility = if (active.isEmpty()) View.GONE else View.VISIBLE; banner.findViewWithTag<TextView>("label")?.text = if (active.size == 1) "Геопозиция передаётся в 1 чат" else "Геопозиция передаётся в ${active.size} чатов"; chatListView?.setPadding(0, if (active.isEmpty()) 0 else dp(this, 72), 0, 0)
            } }
    }

    /**
     * Stops sharing on the server first. Only on success does it tell LiveLocationService to stop
     * every share and clear the banner locally, without fetching the list again.
     */
    private fun stopAllLiveLocations() {
        thread {
            runCatching { Api.request("/chats/live-locations/stop-all", "POST") }
                .onSuccess { runOnUiThread { startService(Intent(this, LiveLocationService::class.java).setAction("com.ralvevan.messenger.STOP_ALL_LIVE_LOCATIONS")); activeLiveLocations = emptyList(); liveLocationBanner?.visibility = View.GONE; chatListView?.setPadding(0, 0, 0, 0); Toast.makeText(this, "Трансляции остановлены", Toast.LENGTH_SHORT).show() } }
                .onFailure(::showError)
        }
    }

    /**
     * Rows not marked version 1 are returned as the same objects. Marked rows are cloned, the
     * last-message ciphertext is decrypted with the chat id, and a failure stores the
     * locked-message text as the preview.
     */
    private fun decryptChatPreviews(rows: List<JSONObject>): List<JSONObject> = rows.map { row ->
        if (row.optInt("last_message_encryption_version", 0) != 1) row else JSONObject(row.toString()).also { clone ->
            val preview = runCatching {
                E2eeCodec.decryptMessage(this, clone.getString("id"), JSONObject().put("ciphertext", clone.optString("last_message_ciphertext")).put("encryption_version", 1))
            }.getOrDefault("🔒 Зашифрованное сообщение")
            clone.put("last_message_preview", preview)
        }
    }

    /**
     * The menu label follows the current pinned flag, and pinChatTask gets that flag to choose the
     * opposite action. Deleting needs a second confirming menu.
     */
    fun chatActions(chat: JSONObject) {
        val pinned = chat.optBoolean("pinned")
        RalvevanMenu.show(this, chat.optString("display_title").ifBlank { "чат" },
            listOf(RalvevanMenu.Item(R.drawable.ic_pin, if (pinned) "Открепить чат" else "Закрепить чат") { thread { pinChatTask(chat, pinned) } },
                   RalvevanMenu.Item(R.drawable.ic_delete, "Удалить чат", destructive = true) {
                       RalvevanMenu.show(this, "Диалог исчезнет только у вас", listOf(RalvevanMenu.Item(R.drawable.ic_delete, "Удалить", destructive = true) { deleteChat(chat) }))
                   }))
    }

    /**
     * On success the whole chat screen is rebuilt through showChats, not just the deleted row.
     */
    fun deleteChat(chat: JSONObject) = thread {
        runCatching { Api.request("/chats/${chat.getString("id")}", "DELETE") }.onSuccess { runOnUiThread { showChats() } }.onFailure(::showError)
    }

    /**
     * Contacts screen: the button becomes a QR scanner, and the list loads once from /contacts;
     * tapping a row opens the profile.
     */
    private fun showContacts() { base("Контакты", true); qrFab(); val recycler = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@HomeActivity) }; val adapter = JsonAdapter(mutableListOf(), ::contactTitle, ::contactSubtitle) { user -> openContactProfile(user) }; recycler.adapter = adapter; content.addView(recycler, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); loadArray("/contacts", adapter) }
    private fun showSearch() {
        // The search list loads nothing until the user types; each pause of 250 ms sends the
        // current text, URL-encoded, to the user search.
        base("Новая беседа"); val box = vertical(this)
        val field = EditText(this).apply { hint = "Введите полный @username"; isSingleLine = true; textSize = 16f; setPadding(dp(this@HomeActivity, 18), 0, dp(this@HomeActivity, 18), 0); background = rounded(if(isDark(this@HomeActivity)) 0xFF293744.toInt() else 0xFFEEF1F3.toInt(), dp(this@HomeActivity, 22)) }
        box.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 44)).apply { setMargins(dp(this@HomeActivity, 12), dp(this@HomeActivity, 10), dp(this@HomeActivity, 12), dp(this@HomeActivity, 8)) })
        val recycler = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@HomeActivity) }
        val adapter = JsonAdapter(mutableListOf(), ::searchTitle, ::searchSubtitle) { user -> openUserProfile(user) }
        recycler.adapter = adapter
        box.addView(recycler, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        content.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        bindInstantSearch(field) { query -> loadArray("/users/search?q=" + URLEncoder.encode(query, "UTF-8"), adapter) }
        // The field gets focus and the keyboard is requested right away, so typing can start
        // without a tap.
        field.requestFocus(); (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }
    /**
     * Reads the stored user; a missing display_name shows "Пользователь". optString turns a JSON
     * null avatar_url into the text "null", which is treated as no avatar.
     */
    fun showProfile() {
        base("Мой профиль"); val user = Api.user() ?: JSONObject(); val name = user.optString("display_name", "Пользователь")
        val box = vertical(this).apply { gravity = Gravity.CENTER; setPadding(dp(this@HomeActivity, 20), dp(this@HomeActivity, 38), dp(this@HomeActivity, 20), dp(this@HomeActivity, 28)); background = brandGradient() }
        box.addView(AvatarView(this).apply { bind(name, user.optString("avatar_url").takeIf { it != "null" }); setOnClickListener { avatarPicker.launch("image/*") } }, LinearLayout.LayoutParams(dp(this, 92), dp(this, 92)))
        box.addView(TextView(this).apply { text=name; textSize=24f; setTypeface(Typeface.DEFAULT_BOLD); setTextColor(Color.WHITE); setPadding(0,dp(this@HomeActivity, 14),0,dp(this@HomeActivity, 3)) })
        box.addView(TextView(this).apply { text="@"+user.optString("username")+" · нажмите аватар для изменения"; textSize=14f; setTextColor(0xFFD7EFFB.toInt()) })
        content.addView(box, FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        // This logout entry skips the confirmation dialog and performs the same close, logout and
        // finish steps directly.
        content.addView(TextView(this).apply { text="Выйти из аккаунта"; textSize=16f; gravity=Gravity.CENTER_VERTICAL; setPadding(dp(this@HomeActivity, 22),0,0,0); setTextColor(0xFFE45757.toInt()); setOnClickListener { Realtime.close(); Api.logout(); startActivity(Intent(this@HomeActivity, LoginActivity::class.java)); finish() } }, FrameLayout.LayoutParams(MATCH_PARENT,dp(this, 58)).apply { topMargin = dp(this@HomeActivity, 230) })
    }

    /**
     * Tagged "empty" so refreshChats can find and remove the placeholder before deciding whether
     * to add it again.
     */
    private fun empty(text: String, hint: String) {
        val box = vertical(this).apply { tag = "empty"; gravity = Gravity.CENTER; setPadding(dp(this@HomeActivity, 30), dp(this@HomeActivity, 30), dp(this@HomeActivity, 30), dp(this@HomeActivity, 30)) }
        box.addView(TextView(this).apply { this.text = "✈"; textSize = 54f; gravity = Gravity.CENTER; setTextColor(Palette.BLUE) })
        box.addView(TextView(this).apply { this.text = text; textSize = 18f; setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER; setTextColor(Palette.text(this@HomeActivity)) })
        box.addView(TextView(this).apply { this.text = hint; textSize = 14f; gravity = Gravity.CENTER; setTextColor(Palette.secondary(this@HomeActivity)); setPadding(0,dp(this@HomeActivity, 6),0,0) })
        content.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Fetches a JSON array of rows on a worker thread and replaces the adapter's rows on the UI
     * thread; a failure shows a toast.
     */
    private fun loadArray(path: String, adapter: JsonAdapter) {
        thread { runCatching { JSONArray(Api.request(path)).let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }.onSuccess { rows -> runOnUiThread { adapter.replace(rows) } }.onFailure(::showError) }
    }

    /**
     * The selected ids are an insertion-ordered set shared with the adapter, which calls back
     * after each change to fade or restore the create button.
     */
    private fun showNewGroup() {
        base("Новая группа")
        val selected = linkedSetOf<String>()
        val box = vertical(this)
        val title = EditText(this).apply {
            hint = "Название группы"; isSingleLine = true; textSize = 16f
            setPadding(dp(this@HomeActivity, 18), 0, dp(this@HomeActivity, 18), 0)
            setTextColor(Palette.text(this@HomeActivity)); setHintTextColor(Palette.secondary(this@HomeActivity))
            background = rounded(if (isDark(this@HomeActivity)) 0xFF202B36.toInt() else 0xFFF4F5F7.toInt(), dp(this@HomeActivity, 12), Palette.divider(this@HomeActivity), dp(this@HomeActivity, 1))
        }
        box.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)).apply { setMargins(dp(this@HomeActivity, 12), dp(this@HomeActivity, 12), dp(this@HomeActivity, 12), dp(this@HomeActivity, 6)) })
        val query = EditText(this).apply {
            hint = "Добавить участников"; isSingleLine = true; textSize = 16f
            setPadding(dp(this@HomeActivity, 18), 0, dp(this@HomeActivity, 18), 0)
            setTextColor(Palette.text(this@HomeActivity)); setHintTextColor(Palette.secondary(this@HomeActivity))
            background = rounded(if (isDark(this@HomeActivity)) 0xFF293744.toInt() else 0xFFEEF1F3.toInt(), dp(this@HomeActivity, 22))
        }
        box.addView(query, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 44)).apply { setMargins(dp(this@HomeActivity, 12), dp(this@HomeActivity, 4), dp(this@HomeActivity, 12), dp(this@HomeActivity, 8)) })
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@HomeActivity) }
        // Starts faded but not disabled; the click handler checks the name and the selection
        // itself.
        val create = TextView(this).apply {
            text = "СОЗДАТЬ ГРУППУ"; textSize = 15f; setTypeface(Typeface.DEFAULT_BOLD); gravity = Gravity.CENTER
            setTextColor(Color.WHITE); background = rounded(Palette.BLUE, dp(this@HomeActivity, 12)); isClickable = true; alpha = 0.5f
        }
        val adapter = SelectableUserAdapter(mutableListOf(), selected) {
            create.isEnabled = selected.isNotEmpty(); create.alpha = if (selected.isEmpty()) 0.5f else 1f
        }
        list.adapter = adapter; box.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        box.addView(create, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 52)).apply { setMargins(dp(this@HomeActivity, 12), dp(this@HomeActivity, 8), dp(this@HomeActivity, 12), dp(this@HomeActivity, 14) + bottomSystemInset(this@HomeActivity)) })
        content.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        loadSelectable("/contacts", adapter)
        // Clearing the field returns the list to contacts instead of searching for an empty name.
        bindInstantSearch(query) { text -> loadSelectable(if (text.isEmpty()) "/contacts" else "/users/search?q=" + URLEncoder.encode(text, "UTF-8"), adapter) }
        create.setOnClickListener {
            val name = title.text.toString().trim()
            when {
                name.isBlank() -> Toast.makeText(this, "Введите название группы", Toast.LENGTH_SHORT).show()
                selected.isEmpty() -> Toast.makeText(this, "Выберите участников", Toast.LENGTH_SHORT).show()
                else -> { create.isEnabled = false; create.alpha = .5f; createGroup(name, selected.toList()) }
            }
        }
    }

    /**
     * Same fetch as loadArray, but it fills the selectable adapter used by the group screen.
     */
    private fun loadSelectable(path: String, adapter: SelectableUserAdapter) {
        thread { runCatching { JSONArray(Api.request(path)).let { array -> (0 until array.length()).map { array.getJSONObject(it) } } }.onSuccess { rows -> runOnUiThread { adapter.replace(rows) } }.onFailure(::showError) }
    }

    // Runs the search after the user pauses typing.
    private fun bindInstantSearch(field: EditText, search: (String) -> Unit) {
        // Each field gets its own handler and pending runnable, captured by the watcher.
        val handler = Handler(Looper.getMainLooper())
        var pending: Runnable? = null
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(value: Editable?) {
                // Each edit cancels the previous pending search. Typing "ann" at 0, 100 and 200 ms
                // runs one search for "ann" at 450 ms.
                pending?.let(handler::removeCallbacks)
                val text = value?.toString().orEmpty()
                pending = Runnable { search(text) }.also { handler.postDelayed(it, 250) }
            }
        })
    }

    /**
     * The created chat gets display_title set from the entered title before it is opened.
     */
    private fun createGroup(title: String, participantIds: List<String>) = thread {
        runCatching {
            JSONObject(Api.request("/chats/group", "POST", JSONObject().put("title", title).put("member_ids", JSONArray(participantIds)))).apply { put("display_title", title) }
        }.onSuccess { chat -> runOnUiThread { openChat(chat) } }.onFailure(::showError)
    }

    /**
     * display_title is filled from the contact's title only when the server response leaves it
     * blank.
     */
    fun createDirect(user: JSONObject) { thread { runCatching { JSONObject(Api.request("/chats/direct", "POST", JSONObject().put("user_id", user.getString("id")))).apply { if (optString("display_title").isBlank()) put("display_title", contactTitle(user)) } }.onSuccess { chat -> runOnUiThread { openChat(chat) } }.onFailure(::showError) } }

    private fun openUserProfile(user: JSONObject) { startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", user.toString())) }
    fun openChat(chat: JSONObject) { startActivity(Intent(this, ChatActivity::class.java).putExtra("chat", chat.toString())) }

    private fun registerPush() {
        // The token arrives asynchronously; the upload then runs on a worker thread.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> thread { uploadPushToken(token) } }
    }

    /** Same body as SyncDevicePreferenceTask; a failure is dropped silently. */
    private fun uploadPushToken(token: String) { runCatching { Api.request("/devices", "POST", JSONObject().put("fcm_token", token).put("platform", "android").put("notifications_preview", AppSettings.notificationPreview(this)).put("app_version", BuildConfig.VERSION_CODE).put("installation_id", InstallationIdentity.id(this))) } }

    /** Runs on a worker thread: the multipart upload EditProfileActivity does, then the stored user and the old cached avatar are refreshed. */
    private fun uploadAvatar(uri: Uri) {
        runCatching {
            // The old URL is read before the upload so its cache entry can be dropped once the new
            // user is stored.
            val previousUrl = Api.user()?.optString("avatar_url")
            // The whole image is read into memory. If the resolver returns no stream, the !!
            // throws, and runCatching turns that into an error toast.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val request = Request.Builder().url("${Api.BASE}/users/me/avatar").header("Authorization", "Bearer ${Api.accessToken()}")
                .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "avatar.jpg", bytes.toRequestBody((contentResolver.getType(uri) ?: "image/jpeg").toMediaType())).build()).build()
            // An error response's "detail" field becomes the error message; a body without it
            // gives the fixed fallback text.
            val updated = Api.client.newCall(request).execute().use { response -> val text = response.body?.string().orEmpty(); if (!response.isSuccessful) error(runCatching { JSONObject(text).getString("detail") }.getOrDefault("Не удалось изменить фото")); JSONObject(text) }
            // The old avatar is dropped from the cache before the stored user points to the new
            // one; on success the profile is rebuilt to show it.
            AvatarCache.invalidate(this, previousUrl); Api.updateUser(updated)
        }.onSuccess { runOnUiThread { Toast.makeText(this, "Фото обновлено", Toast.LENGTH_SHORT).show(); showProfile() } }.onFailure(::showError)
    }

    /** Runs on a worker thread. A failure re-enables the dialog's button so the user can retry. */
    private fun changePassword(current: String, next: String, dialog: AlertDialog) {
        // The button stays disabled while this runs. Success dismisses the dialog, and failure
        // shows the server message or a fallback.
        runCatching { Api.request("/auth/change-password", "POST", JSONObject().put("current_password", current).put("new_password", next)) }
            .onSuccess { runOnUiThread { dialog.dismiss(); Toast.makeText(this, "Пароль изменён", Toast.LENGTH_SHORT).show() } }
            .onFailure { runOnUiThread { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true; Toast.makeText(this, it.message ?: "Не удалось сменить пароль", Toast.LENGTH_LONG).show() } }
    }

    /** Runs on a worker thread; pinned is the chat's current state, so a pinned chat is unpinned. */
    private fun pinChatTask(chat: JSONObject, pinned: Boolean) { runCatching { Api.request("/chats/${chat.getString("id")}/pin", if (pinned) "DELETE" else "PUT") }.onSuccess { runOnUiThread { refreshChats() } }.onFailure(::showError) }
    private fun openContactProfile(user: JSONObject) = openUserProfile(user)
    // Titles and subtitles of the contact and search rows; a contact's own name for the person comes first.
    private fun contactTitle(user: JSONObject) = user.optString("local_name").takeIf { it != "null" }.orEmpty().ifBlank { user.optString("display_name") }
    private fun contactSubtitle(user: JSONObject) = PersonEmojiNameFormatter(user)
    private fun searchTitle(user: JSONObject) = user.optString("display_name")
    private fun searchSubtitle(user: JSONObject) = PersonUsernameFormatter(user)

    /**
     * Can be called from any thread, since it posts to the UI thread; without a message it shows a
     * generic connection error.
     */
    fun showError(error: Throwable) { runOnUiThread { Toast.makeText(this, error.message ?: "Ошибка соединения", Toast.LENGTH_LONG).show() } }

    // A horizontal swipe on the chat list drags the drawer open interactively.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the chat list is watched; other sections pass every event straight through.
        if (section == 0) when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                drawerDownX = ev.rawX; drawerDownY = ev.rawY
                drawerGesturePossible = true
                drawerGesture = null
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - drawerDownX; val dy = ev.rawY - drawerDownY
                // Once a drawer gesture has started, every move goes to it and is consumed, so the
                // list never sees the rest of the swipe.
                drawerGesture?.let { it.update(dx); return true }
                val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
                // A swipe counts as horizontal when it moves right by more than 2dp and by more
                // than 1.25 times the vertical move; dx 20 with dy 10 passes, since 20 > 12.5.
                val horizontal = dx > dp(this, 2) && dx > abs(dy) * 1.25f
                if (drawerGesturePossible && horizontal) {
                    // A synthetic cancel stops children, such as the list or a pressed row, from
                    // tracking the touch that the drawer takes over.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.dispatchTouchEvent(cancel)
                    cancel.recycle()
                    // The starting progress is the fraction of screen width moved: 216 px on a
                    // 1080 px screen gives 0.2, clamped to 0..1.
                    val controller = beginDrawerGesture((dx / resources.displayMetrics.widthPixels).coerceIn(0f, 1f))
                    drawerGesture = controller
                    controller?.update(dx)
                    return true
                }
                // A vertical drift beyond the touch slop or any leftward move abandons the drawer
                // for this touch.
                if (abs(dy) > touchSlop || dx < 0f) drawerGesturePossible = false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drawerGesture?.let {
                val dx = ev.rawX - drawerDownX
                // The drawer stays open on release past 28% of the width or past 130dp. On 1080 px
                // at density 3 those are 302 px and 390 px, so 310 px opens it; a cancel always
                // closes it.
                val open = ev.actionMasked == MotionEvent.ACTION_UP && (dx > resources.displayMetrics.widthPixels * .28f || dx > dp(this, 130))
                it.finish(open); drawerGesture = null; drawerGesturePossible = false; return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Removing before posting keeps a single poll loop, and post runs the first refresh right
     * away.
     */
    override fun onResume() { super.onResume(); UpdateManager.onResume(this); chatRefreshHandler.removeCallbacks(presenceRefresh); chatRefreshHandler.post(presenceRefresh) }

    /**
     * Stops the poll while the activity is in the background; the debounced refresh and typing
     * expiries are not removed here.
     */
    override fun onPause() { chatRefreshHandler.removeCallbacks(presenceRefresh); super.onPause() }

    /**
     * Back from any other section returns to the chat list; only from the chat list does it leave
     * the activity.
     */
    override fun onBackPressed() { if (section != 0) showChats() else super.onBackPressed() }

    /**
     * Pending refreshes are cancelled and the realtime listener is removed, so later events no
     * longer reach this activity.
     */
    override fun onDestroy() { chatRefreshHandler.removeCallbacks(chatRefresh); chatRefreshHandler.removeCallbacks(presenceRefresh); Realtime.remove(realtime); super.onDestroy() }
}
