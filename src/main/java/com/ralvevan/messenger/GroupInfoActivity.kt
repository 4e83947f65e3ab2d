/*
 * Shows a group chat's info screen: a header with avatar, title, member count and quick actions,
 * then a tabbed area with the member list or the chat's media, files, links and audio. The chat
 * arrives as JSON in the "chat" intent extra. load fetches members on a background thread, and
 * render rebuilds everything inside box on the UI thread, so adding or removing a member and
 * changing the avatar all end by calling load again. Admin rights come from comparing the chat's
 * creator_id with the signed-in user's id, and they gate the edit, add and remove controls. A new
 * avatar goes through three steps: pick an image, pass it through the editor activity, then upload
 * it as multipart.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GroupInfoActivity : AppCompatActivity() {
    /**
     * uploadAvatar replaces this object with the server's answer, so later renders read title,
     * avatar_url and creator_id from that JSON.
     */
    lateinit var chat: JSONObject
    private lateinit var box: LinearLayout
    /**
     * The callback refers to avatarEdit, which is declared further down; this works because the
     * callback only runs after construction. Registering both launchers as property initializers
     * means they are registered before the activity starts.
     */
    private val avatarPick = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The flag lets the editor read the picked content URI; the edited result comes back
            // through avatarEdit.
            avatarEdit.launch(
                Intent(this, AvatarEditorActivity::class.java)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The extra is force-unwrapped, so starting this screen without "chat" throws before
        // anything is drawn.
        telegramWindow(this); chat = JSONObject(intent.getStringExtra("chat")!!)
        val root = vertical(); root.setBackgroundColor(Palette.chat(this)); box = vertical().apply { setBackgroundColor(Palette.chat(this@GroupInfoActivity)) }
        // Height 0 with weight 1 gives the scroll view all the space left in root, and
        // isFillViewport stretches box when the content is short.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(box) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root); load()
    }

    /**
     * Each call starts its own thread; the member array goes to render on the UI thread, and any
     * failure is shown as a toast with the exception message.
     */
    private fun load() = thread { runCatching {
        JSONArray(Api.request("/chats/${chat.getString("id")}/members"))
    }.onSuccess { members ->
        runOnUiThread { render(members) }
    }.onFailure { error ->
        runOnUiThread { Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() }
    } }

    /**
     * Clearing box first lets every reload rebuild the screen from scratch without stacking
     * duplicate views.
     */
    private fun render(members: JSONArray) { box.removeAllViews()
        // Falls back to the plain title when display_title is absent.
        val title = chat.optString("display_title", chat.optString("title"))
        // The creator of the chat is treated as its admin; every admin-only control below depends
        // on this flag.
        val admin = chat.optString("creator_id") == Api.user()?.optString("id")
        val header = vertical().apply { gravity = Gravity.CENTER; setPadding(dp(14), topSystemInset(), dp(14), dp(15)); background = brandGradient() }
        LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@GroupInfoActivity).apply { text = "‹"; textSize = 39f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(58), dp(58)))
            addView(View(this@GroupInfoActivity), LinearLayout.LayoutParams(0, dp(58), 1f))
            if (admin) addView(ImageView(this@GroupInfoActivity).apply { setImageResource(R.drawable.ic_edit); imageTintList = ColorStateList.valueOf(Color.WHITE); setPadding(dp(15), dp(15), dp(15), dp(15)); setOnClickListener { avatarPick.launch("image/*") } }, LinearLayout.LayoutParams(dp(58), dp(58)))
            header.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))
        }
        val avatar = AvatarView(this).also {
            // org.json returns a JSON null as the text "null", so takeUnless turns it into a real
            // null and bind gets no URL.
            it.bind(title,chat.optString("avatar_url").takeUnless{url->url=="null"})
            if(admin) it.setOnClickListener{avatarPick.launch("image/*")}
        }
        header.addView(avatar, LinearLayout.LayoutParams(dp(108), dp(108)))
        header.addView(TextView(this).apply { text = title; textSize = 24f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, dp(11), 0, dp(1)) })
        // The count is the raw array length, so five entries show "5" before the fixed label.
        header.addView(TextView(this).apply { text = "${members.length()} участников"; textSize = 14f; setTextColor(0xffd7effb.toInt()); gravity = Gravity.CENTER })
        header.addView(LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(0, dp(13), 0, 0)
            addView(headerAction(R.drawable.ic_chats,"Чат") { finish() }, LinearLayout.LayoutParams(0, dp(68), 1f).apply { setMargins(dp(3),0,dp(3),0) })
            addView(headerAction(R.drawable.ic_speaker,"Звук") { soundMenu() }, LinearLayout.LayoutParams(0, dp(68), 1f).apply { setMargins(dp(3),0,dp(3),0) })
            if (admin) addView(headerAction(R.drawable.ic_group_add,"Добавить") { chooseMember() }, LinearLayout.LayoutParams(0, dp(68), 1f).apply { setMargins(dp(3),0,dp(3),0) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        box.addView(header)
        // This local function captures members and admin, so showMembers can rebuild the list into
        // the tab body at any time.
        fun members(body: LinearLayout) {
            for (i in 0 until members.length()) {
                val item = members.getJSONObject(i)
                val name = item.optString("display_name")
                val row=LinearLayout(this).apply{gravity=Gravity.CENTER_VERTICAL; setPadding(dp(12),dp(7),dp(12),dp(7)); background=rounded(if(isDark())0x552d4150 else 0x88ffffff.toInt(),dp(15))}
                row.addView(AvatarView(this).apply{bind(name,item.optString("avatar_url").takeUnless{it=="null"})},LinearLayout.LayoutParams(dp(50),dp(50)).apply{marginEnd=dp(12)})
                row.addView(vertical().apply{setBackgroundColor(Color.TRANSPARENT)
                    addView(TextView(this@GroupInfoActivity).apply{text=name; textSize=16f; typeface=Typeface.DEFAULT_BOLD; setTextColor(Palette.text(this@GroupInfoActivity))})
                    // The creator gets a fixed label; everyone else gets presenceLabel, tinted
                    // blue while online.
                    addView(TextView(this@GroupInfoActivity).apply{text=if(item.optBoolean("is_creator"))"создатель" else presenceLabel(item.optBoolean("online"),item.optString("last_seen_at")); textSize=13f; setTextColor(if(item.optBoolean("online"))Palette.BLUE else Palette.secondary(this@GroupInfoActivity))})
                },LinearLayout.LayoutParams(0,dp(50),1f))
                row.setOnClickListener{startActivity(Intent(this,ProfileActivity::class.java).putExtra("user",item.toString()).putExtra("chat_id",chat.optString("id")))}
                // Only an admin gets the long-press menu, and never on the creator's row.
                // Returning true consumes the press so the plain click does not fire as well.
                if(admin&&!item.optBoolean("is_creator")) row.setOnLongClickListener{RalvevanMenu.show(this,"Участник",listOf(RalvevanMenu.Item(R.drawable.ic_profile,"Открыть профиль") { startActivity(Intent(this,ProfileActivity::class.java).putExtra("user",item.toString()).putExtra("chat_id",chat.optString("id"))) }, RalvevanMenu.Item(R.drawable.ic_delete,"Удалить из группы",true){remove(item.getString("id"))})); true}
                body.addView(row,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(dp(2),dp(2),dp(2),dp(2))})
            }
        }
        fun tabs() {
            val tabs=listOf("Участники","Медиа","Файлы","Ссылки","Аудио"); val dark=isDark(); val tabContainer=vertical().apply{setPadding(dp(8),dp(10),dp(8),dp(16)+bottomSystemInset());setBackgroundColor(Palette.chat(this@GroupInfoActivity))}
            val pill=LinearLayout(this).apply{gravity=Gravity.CENTER_VERTICAL; setPadding(dp(3),dp(3),dp(3),dp(3)); background=rounded(if(dark)0xff253542.toInt() else 0xffe9eef2.toInt(),dp(19))}
            val body=vertical().apply{setPadding(0,dp(9),0,0);setBackgroundColor(Color.TRANSPARENT)}
            // This is lateinit because select and the tab click lambdas refer to buttons before
            // mapIndexed assigns it.
            lateinit var buttons:List<TextView>
            fun select(i: Int) = buttons.forEachIndexed { index,button->
                button.background=if(index==i) rounded(if(isDark())0xff34506a.toInt() else 0xffcfe8f7.toInt(),dp(16)) else null
                button.setTextColor(if(index==i) Palette.BLUE else Palette.secondary(this@GroupInfoActivity))
            }
            // Tab 0 is built locally from the members already fetched, with no new request.
            fun showMembers() { select(0); body.removeAllViews(); if(admin)body.addView(menuAction(R.drawable.ic_group_add,"Добавить участника"){chooseMember()}); members(body) }
            buttons=tabs.mapIndexed{index,label->TextView(this).apply{text=label;textSize=11.5f;gravity=Gravity.CENTER;setPadding(dp(2),0,dp(2),0);setOnClickListener{
                // The body's tag is the tab last tapped; a slower answer for an earlier tab is dropped.
                body.tag=index
                // The index picks the category. For example, tapping the third tab (index 2) sends
                // "files". The empty first entry only keeps the indexes aligned and is never sent.
                if(index==0) showMembers()
                else { val category=listOf("","media","files","links","audio")[index]; loadChatCategory(body,index,category,buttons) }
            } } }
            buttons.forEach{pill.addView(it,LinearLayout.LayoutParams(0,dp(46),1f))}
            tabContainer.addView(pill,LinearLayout.LayoutParams(MATCH_PARENT,dp(52)))
            // The first showMembers runs without setting the tag, so the tag stays null until a
            // tab is tapped.
            tabContainer.addView(body); box.addView(tabContainer); showMembers()
        }
        tabs()
    }

    /**
     * Fetches one category on a background thread and fills body. The tapped tab is highlighted
     * only when the answer arrives, not at tap time.
     */
    private fun loadChatCategory(body: LinearLayout, index: Int, category: String, buttons: List<TextView>) = thread { runCatching {
        val response = JSONArray(Api.request("/chats/${chat.getString("id")}/media?category=$category"))
        List(response.length()){ response.getJSONObject(it) }
    }.onSuccess { items -> runOnUiThread {
        // The boxed Int tag is compared with equals, so only the most recently tapped index
        // passes.
        if(body.tag!=index) return@runOnUiThread
        // Uses the same colours as select, so this tab then looks exactly as if select had been
        // called for it.
        buttons.forEachIndexed{i,b->b.background=if(i==index)rounded(if(isDark())0xff34506a.toInt() else 0xffcfe8f7.toInt(),dp(16))else null;b.setTextColor(if(i==index)Palette.BLUE else Palette.secondary(this))}
        body.removeAllViews()
        // Files, links and audio show at most 30 rows whose click does nothing. File rows use
        // attachment_name with a fallback label, and link rows show the message text.
        if(items.isEmpty()) body.addView(TextView(this).apply{text="Здесь пока ничего нет";gravity=Gravity.CENTER;setPadding(0,dp(40),0,dp(40));setTextColor(Palette.secondary(this@GroupInfoActivity))})
        else if(category=="media"){
            // One entry per attachment, so the viewer can page through every item of every message
            val media=JSONArray().apply{items.forEach{item->val attachments=item.optJSONArray("attachments")?:JSONArray().put(JSONObject().put("id",item.optString("attachment_id"))); for(i in 0 until attachments.length()){ val attachment=attachments.optJSONObject(i)?:continue; put(JSONObject().put("id",attachment.optString("id")).put("kind",item.optString("kind")).put("message_id",item.optString("id"))) }} }
            val grid=GridLayout(this).apply{columnCount=3}
            // Eighteen thumbnails fill six rows of three. i indexes the full media array, so the
            // viewer receives every entry and opens at the one tapped.
            for(i in 0 until media.length().coerceAtMost(18)) {
                val item=media.optJSONObject(i)?:continue
                val thumb=ImageView(this).apply{scaleType=ImageView.ScaleType.CENTER_CROP;background=rounded(Palette.divider(this@GroupInfoActivity),dp(9));clipToOutline=true;outlineProvider=ViewOutlineProvider.BACKGROUND;setOnClickListener{startActivity(Intent(this@GroupInfoActivity,MediaViewerActivity::class.java).putExtra("media",media.toString()).putExtra("index",i))}}
                // Width 0 with column weight 1 splits the three columns evenly.
                grid.addView(thumb,GridLayout.LayoutParams().apply{width=0;height=dp(108);columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1,1f);setMargins(dp(2),dp(2),dp(2),dp(2))})
                MediaThumbnailLoader.load(thumb,item.optString("id"),340)
            }
            body.addView(grid)
            // With more than 18 entries, for example 25, the grid shows 18 and this row reads
            // "Показать все · 25" and opens the full media screen.
            if(media.length()>18) body.addView(menuAction(R.drawable.ic_download,"Показать все · ${media.length()}"){startActivity(Intent(this,ChatMediaActivity::class.java).putExtra("chat_id",chat.optString("id")).putExtra("title",chat.optString("display_title",chat.optString("title"))))})
        } else items.take(30).forEach{item->body.addView(menuAction(when(category){"files"->R.drawable.ic_attach;"audio"->R.drawable.ic_mic;else->R.drawable.ic_info},when(category){"files"->item.optString("attachment_name","\u0424\u0430\u0439\u043b");"audio"->"\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435";else->item.optString("text")},{}))}
    } } }

    /**
     * Builds a translucent white tile with a thin border and an icon above a label, for the
     * gradient header.
     */
    private fun headerAction(icon: Int,label: String,action:()->Unit)=vertical().apply {
        gravity=Gravity.CENTER;background=rounded(0x26ffffff,dp(17),0x45ffffff,dp(1));setOnClickListener{action()}
        addView(ImageView(context).apply{setImageResource(icon);imageTintList=ColorStateList.valueOf(Color.WHITE);setPadding(dp(8),dp(7),dp(8),dp(7))},LinearLayout.LayoutParams(dp(38),dp(38)))
        addView(TextView(context).apply{text=label;textSize=12f;setTextColor(Color.WHITE);gravity=Gravity.CENTER})
    }
    /**
     * Builds a rounded row with a blue icon and a label. The tab body uses it for the add-member
     * action, the show-all link and the plain category rows.
     */
    fun menuAction(icon:Int,label:String,action:()->Unit)=LinearLayout(this).apply{
        gravity=Gravity.CENTER_VERTICAL;setPadding(dp(11),0,dp(12),0);background=rounded(if(isDark())0x552d4150 else 0x88ffffff.toInt(),dp(15))
        addView(ImageView(context).apply{setImageResource(icon);imageTintList=ColorStateList.valueOf(Palette.BLUE);setPadding(dp(10),dp(10),dp(10),dp(10))},LinearLayout.LayoutParams(dp(46),dp(46)).apply{marginEnd=dp(7)})
        addView(TextView(context).apply{text=label;textSize=16f;setTextColor(Palette.text(context));gravity=Gravity.CENTER_VERTICAL},LinearLayout.LayoutParams(0,dp(54),1f))
        setOnClickListener{action()}
    }


    /**
     * The seconds encode the choice: 0 unmutes, 3600 mutes for an hour, and -1 mutes forever.
     */
    private fun soundMenu() = RalvevanMenu.show(this,"Уведомления",listOf(
        RalvevanMenu.Item(R.drawable.ic_speaker,"Включить звук"){setSound(0)},
        RalvevanMenu.Item(R.drawable.ic_mic_off,"Выключить на 1 час"){setSound(3600)},
        RalvevanMenu.Item(R.drawable.ic_mic_off,"Выключить навсегда"){setSound(-1)}
    ))
    /**
     * Sends mute_seconds as a PATCH. Only 0 counts as "on" when choosing the toast text, so both
     * mute options show the same message.
     */
    private fun setSound(seconds:Int)=thread{runCatching{Api.request("/chats/${chat.getString("id")}/settings","PATCH",JSONObject().put("mute_seconds",seconds))}
        .onSuccess{runOnUiThread{Toast.makeText(this,if(seconds==0)"Уведомления включены" else "Уведомления выключены",Toast.LENGTH_SHORT).show()}}}
    /**
     * Searches with an empty query and lists every user returned; tapping one calls add with that
     * user's id.
     */
    fun chooseMember() = thread { runCatching { JSONArray(Api.request("/users/search?q=")) }.onSuccess { users -> runOnUiThread {
        RalvevanMenu.show(this,"Добавить участника",List(users.length()){users.getJSONObject(it)}.map{user->RalvevanMenu.Item(R.drawable.ic_profile,user.optString("display_name")){add(user.getString("id"))}})
    } } }
    /**
     * After a successful POST, load fetches the member list again so the new member appears.
     */
    fun add(id: String) = thread { runCatching { Api.request("/chats/${chat.getString("id")}/members", "POST", JSONObject().put("user_id",id)) }.onSuccess { load() } }

    /**
     * Same pattern as add: DELETE the member, then reload the list.
     */
    fun remove(id: String) = thread { runCatching { Api.request("/chats/${chat.getString("id")}/members/$id", "DELETE") }.onSuccess { load() } }
    /**
     * Receives the editor's result; only RESULT_OK with a data URI leads to an upload, and a
     * cancel does nothing.
     */
    private val avatarEdit = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) result.data?.data?.let(::uploadAvatar)
    }
    private fun uploadAvatar(uri: Uri) = thread {
        runCatching {
            // The old URL is read before chat is replaced below, so both the old and the new cache
            // entries can be dropped.
            val old = chat.optString("avatar_url")
            // Uses image/jpeg when the resolver reports no type.
            val type = contentResolver.getType(uri) ?: "image/jpeg"
            // A null stream fails the force-unwrap, and the exception ends in the failure toast.
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar", bytes.toRequestBody(type.toMediaType())).build()
            // Built by hand instead of through Api.request, so the bearer token is added here
            // explicitly.
            val request = Request.Builder().url("${Api.BASE}/chats/${chat.getString("id")}/avatar")
                .header("Authorization", "Bearer ${Api.accessToken()}").post(body).build()
            // A non-success status throws the message that the failure toast shows. An empty body
            // makes JSONObject throw and takes the same path.
            Api.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Не удалось изменить аватар")
                chat = JSONObject(response.body?.string().orEmpty())
            }
            // Invalidating both URLs stops AvatarCache from serving the previous image for this
            // chat.
            AvatarCache.invalidate(this, old)
            AvatarCache.invalidate(this, chat.optString("avatar_url"))
        }.onSuccess { runOnUiThread { load() } }
            .onFailure { error -> runOnUiThread { Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() } }
    }
}
