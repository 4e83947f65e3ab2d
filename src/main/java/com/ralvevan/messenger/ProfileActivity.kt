/*
 * Shows one user's profile screen, built entirely in code: a blurred header with avatar, name,
 * subtitle and action buttons, an information card, then either own-profile buttons or contact
 * actions, and a tabbed shared-media panel when a chat id is supplied. show() clears and rebuilds
 * the whole holder column from a single user JSON object. It runs again whenever fresh data
 * arrives: the server refetch in onCreate, the editor result, the avatar viewer result, or
 * reload() after a contact change. Every Api.request call runs on a background thread, and the UI
 * is touched only through runOnUiThread.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * The intent extras "user", "user_id" and "chat_id" decide what is loaded and which sections show
 * up.
 */
class ProfileActivity:AppCompatActivity(){
    /**
     * The column that every show() call empties and refills; it is assigned in onCreate before any
     * show() or result callback can reach it.
     */
    private lateinit var holder:LinearLayout
    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity starts. The editor returns the edited user JSON under "user", which is stored
     * through Api.updateUser and drawn again. A result without data, such as a cancel, changes
     * nothing.
     */
    private val editor=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        it.data?.getStringExtra("user")?.let{ raw->
            val updated=JSONObject(raw); Api.updateUser(updated); show(holder,updated)
        }
    }

    // The viewer reports RESULT_OK after deleting a photo; the stored user, updated by it, is drawn again.
    private val avatarViewer=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ if(it.resultCode==RESULT_OK) Api.user()?.let{u->show(holder,u)} }

    /**
     * Builds a root column with a ScrollView weighted to fill the rest of the screen, then shows a
     * loading placeholder until the first show() removes it.
     */
    override fun onCreate(state:Bundle?){
        super.onCreate(state)
        telegramWindow()
        val root=vertical().apply{setBackgroundColor(Palette.chat(this@ProfileActivity))}
        val scroll=ScrollView(this).apply{isFillViewport=true}
        // The holder's bottom padding is 20dp plus bottomSystemInset(), so the last row can scroll
        // clear of the system bar.
        holder=vertical().apply{setPadding(0,0,0,dp(20)+bottomSystemInset());setBackgroundColor(Palette.chat(this@ProfileActivity))}
        scroll.addView(holder); root.addView(scroll,LinearLayout.LayoutParams(MATCH_PARENT,0,1f)); setContentView(root)

        holder.addView(TextView(this).apply{text="Загрузка…";gravity=Gravity.CENTER;textSize=16f;setTextColor(Palette.secondary(this@ProfileActivity));setPadding(0,dp(90),0,0)})
        val raw=intent.getStringExtra("user")
        // A passed user is drawn at once, then refetched by id; a failed refetch is ignored and
        // the passed data stays. A blank id skips the refetch. With only "user_id", a failure
        // shows a toast and closes the screen. With neither extra, the placeholder stays.
        if(raw!=null){
            val passed=JSONObject(raw); show(holder,passed); passed.optString("id").takeIf{it.isNotBlank()}?.let{ id->
                thread{ runCatching{JSONObject(Api.request("/users/$id"))}.onSuccess{server->runOnUiThread{show(holder,server)}} }
            }
        }else intent.getStringExtra("user_id")?.let{ id->
            thread{runCatching{JSONObject(Api.request("/users/$id"))}.onSuccess{runOnUiThread{show(holder,it)}}.onFailure{runOnUiThread{Toast.makeText(this,it.message,Toast.LENGTH_LONG).show();finish()}}}
        }
    }

    /**
     * Rebuilds every view from u. For example, display_name "Anna" with no status_emoji gives
     * "Anna " and, after trim, the title "Anna".
     */
    private fun show(box:LinearLayout,u:JSONObject){
        box.removeAllViews()
        // The "null" checks catch JSON nulls, which optString returns as the text "null".
        val name=u.optString("display_name","Пользователь"); val emoji=u.optString("status_emoji").takeIf{it.isNotBlank()&&it!="null"}.orEmpty(); val title=("$name $emoji").trim()
        // If no user is stored, Api.user() is null, the comparison is false, and the profile is
        // treated as someone else's.
        val own=u.optString("id")== Api.user()?.optString("id")
        val cardRadius=dp(28).toFloat()
        val status=u.optString("status_text").takeIf{it.isNotBlank()&&it!="null"}
        // Blur is applied only on API 31 (S) and later, where RenderEffect exists; on older
        // versions the dimmed, slightly enlarged image shows unblurred.
        val cover=ImageView(this).apply {
            setImageResource(R.drawable.profile_header_ralvevan_v1)
            scaleType=ImageView.ScaleType.CENTER_CROP
            alpha=.78f
            scaleX=1.04f
            scaleY=1.04f
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){setRenderEffect(RenderEffect.createBlurEffect(7f,7f,Shader.TileMode.CLAMP))}
        }
        // The header frame has a fixed height of 310dp for one's own profile or 391dp for others,
        // leaving room for the extra action row. cornerRadii lists top-left, top-right,
        // bottom-right and bottom-left pairs, so only the bottom corners are rounded, and clipping
        // to the background outline trims the cover to match.
        box.addView(FrameLayout(this).apply {
            elevation=dp(4).toFloat()
            background=GradientDrawable().apply{ setColor(Color.TRANSPARENT); cornerRadii=floatArrayOf(0f,0f,0f,0f,cardRadius,cardRadius,cardRadius,cardRadius) }
            outlineProvider=android.view.ViewOutlineProvider.BACKGROUND
            clipToOutline=true
            addView(cover,FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT))
            // A top-to-bottom tint sits between the cover and the text so that white content stays
            // readable.
            addView(View(this@ProfileActivity).apply {background=GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,intArrayOf(0x26000826,0x78000824))},FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT))
            addView(vertical().apply{
        // The top padding is the status-bar inset, so the toolbar row starts below it.
        setBackgroundColor(Color.TRANSPARENT); gravity=Gravity.CENTER; setPadding(dp(16),topSystemInset(),dp(16),dp(15))
        // Toolbar row: back, a flexible spacer, QR, and a right icon. The right icon is clickable,
        // opening the editor, only on one's own profile; for others the info icon has no click
        // handler.
        addView(LinearLayout(this@ProfileActivity).apply{gravity=Gravity.CENTER_VERTICAL;addView(TextView(this@ProfileActivity).apply{text="‹";textSize=39f;gravity=Gravity.CENTER;setTextColor(Color.WHITE);setOnClickListener{finish()}},LinearLayout.LayoutParams(dp(58),dp(58)));addView(View(this@ProfileActivity),LinearLayout.LayoutParams(0,dp(58),1f));addView(ImageView(this@ProfileActivity).apply{setImageResource(R.drawable.ic_qr_code);imageTintList=ColorStateList.valueOf(Color.WHITE);setPadding(dp(14),dp(14),dp(14),dp(14));contentDescription="Открыть QR-код контакта";setOnClickListener{startActivity(Intent(this@ProfileActivity,ContactQrActivity::class.java).putExtra("user",u.toString()))}},LinearLayout.LayoutParams(dp(50),dp(50)).apply{gravity=Gravity.CENTER_VERTICAL;marginEnd=dp(4)});addView(ImageView(this@ProfileActivity).apply{setImageResource(if(own)R.drawable.ic_edit else R.drawable.ic_info);imageTintList=ColorStateList.valueOf(Color.WHITE);setPadding(dp(17),dp(17),dp(17),dp(17));if(own)setOnClickListener{editor.launch(Intent(this@ProfileActivity,EditProfileActivity::class.java).putExtra("user",u.toString()))}},LinearLayout.LayoutParams(dp(58),dp(58)))},LinearLayout.LayoutParams(MATCH_PARENT,dp(58)))
        val url=u.optString("avatar_url").takeIf{it.isNotBlank()&&it!="null"}
        val avatarList=u.optJSONArray("avatars")
        addView(AvatarView(this@ProfileActivity).apply{bind(title,url);elevation=dp(6).toFloat();isClickable=true;setOnClickListener{
            // The viewer opens only when there is a current avatar URL or a non-empty avatars
            // array; otherwise a toast explains that there are no photos. The own flag is passed
            // along with the data.
            if(url!=null||(avatarList?.length()?:0)>0){avatarViewer.launch(Intent(this@ProfileActivity,AvatarViewerActivity::class.java).putExtra("url",url).putExtra("avatars",avatarList?.toString()).putExtra("own",own))}else Toast.makeText(this@ProfileActivity,"У пользователя пока нет фотографий профиля",Toast.LENGTH_SHORT).show()
        }},LinearLayout.LayoutParams(dp(128),dp(128)).apply{gravity=Gravity.CENTER_HORIZONTAL})
        addView(TextView(this@ProfileActivity).apply{text=title;textSize=23f;typeface=Typeface.DEFAULT_BOLD;gravity=Gravity.CENTER;setTextColor(Color.WHITE);setPadding(0,dp(11),0,dp(2))})
        // The subtitle uses the status text if present. Otherwise it shows "это вы" on one's own
        // profile, or presenceLabel built from online and last_seen_at.
        addView(TextView(this@ProfileActivity).apply{text=status?:if(own)"это вы" else presenceLabel(u.optBoolean("online"),u.optString("last_seen_at"));textSize=14f;gravity=Gravity.CENTER;setTextColor(0xffd7effb.toInt())})
        // chatId may be empty here when the screen was not opened from a chat; soundMenu handles
        // that case.
        if(!own){
            val chatId=intent.getStringExtra("chat_id").orEmpty()
            addView(LinearLayout(this@ProfileActivity).apply{gravity=Gravity.CENTER;setPadding(0,dp(13),0,0)
                addView(action(R.drawable.ic_chats,"Чат"){openConversation(u,"chat")},LinearLayout.LayoutParams(0,dp(68),1f).apply{setMargins(dp(2),0,dp(3),0)})
                addView(action(R.drawable.ic_speaker,"Звук"){soundMenu(chatId)},LinearLayout.LayoutParams(0,dp(68),1f).apply{setMargins(dp(3),0,dp(3),0)})
                addView(action(R.drawable.ic_call,"Звонок"){openConversation(u,"audio")},LinearLayout.LayoutParams(0,dp(68),1f).apply{setMargins(dp(3),0,dp(3),0)})
                addView(action(R.drawable.ic_videocall,"Видео"){openConversation(u,"video")},LinearLayout.LayoutParams(0,dp(68),1f).apply{setMargins(dp(3),0,dp(2),0)})
            },LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        }
    },FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT))
        },LinearLayout.LayoutParams(MATCH_PARENT,dp(if(own)310 else 391))); val card=vertical().apply{
            // Information card: a bio and status row appear only when present. The username row is
            // always added, so a missing username shows as a bare "@".
            setPadding(dp(14),dp(15),dp(14),dp(15));background=glass(25);clipToOutline=true;outlineProvider=android.view.ViewOutlineProvider.BACKGROUND;elevation=dp(4).toFloat()
            addView(TextView(this@ProfileActivity).apply{text="Информация";textSize=14f;setTextColor(Palette.BLUE);setPadding(0,0,0,dp(9))})
            val bio=u.optString("bio").takeIf{it.isNotBlank()&&it!="null"}
            bio?.let{addView(valueRow(it,"О себе"))}
            status?.let{addView(valueRow("$emoji $it".trim(),"Статус"))}
            addView(valueRow("@${u.optString("username")}","Имя пользователя"))
            // The private alias row appears only on other users' profiles and only when one is
            // set.
            if(!own)u.optString("local_name").takeIf{it.isNotBlank()&&it!="null"}?.let{addView(valueRow(it,"Ваше имя для этого контакта"))}
            // Only the role value "admin" gets the administrator label; any other or missing role
            // shows as a regular user.
            addView(valueRow(if(u.optString("role")=="admin")"Администратор" else "Пользователь","Роль в Birch Family"))
        }
        box.addView(card,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(dp(10),dp(10),dp(10),dp(10))})
        // One's own profile gets edit and QR-card buttons. The edit button uses the same editor
        // launcher as the toolbar icon, so both paths update through the same callback.
        if(own){
            box.addView(TextView(this@ProfileActivity).apply{text="Изменить профиль";textSize=16f;gravity=Gravity.CENTER;setTextColor(Palette.BLUE);background=glass(20);setOnClickListener{editor.launch(Intent(this@ProfileActivity,EditProfileActivity::class.java).putExtra("user",u.toString()))}},LinearLayout.LayoutParams(MATCH_PARENT,dp(56)).apply{setMargins(dp(10),0,dp(10),dp(7))})
            box.addView(TextView(this@ProfileActivity).apply{text="Моя QR-карточка";textSize=16f;gravity=Gravity.CENTER;setTextColor(Palette.BLUE);setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr_code,0,0,0);compoundDrawablePadding=dp(9);compoundDrawableTintList=ColorStateList.valueOf(Palette.BLUE);background=glass(20);setOnClickListener{startActivity(Intent(this@ProfileActivity,ContactQrActivity::class.java).putExtra("user",u.toString()))}},LinearLayout.LayoutParams(MATCH_PARENT,dp(56)).apply{setMargins(dp(10),0,dp(10),dp(10))})
        }else{
            // The first row's label and action depend on is_contact: rename the alias for existing
            // contacts, or add otherwise. The red remove row exists only for contacts.
            val contactActions=vertical().apply{background=glass(22)}
            contactActions.addView(TextView(this@ProfileActivity).apply{text=if(u.optBoolean("is_contact"))"Изменить имя контакта" else "Добавить в контакты";textSize=16f;gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),0,dp(18),0);setTextColor(Palette.BLUE);setOnClickListener{if(u.optBoolean("is_contact"))editAlias(u)else addContact(u)}},LinearLayout.LayoutParams(MATCH_PARENT,dp(54)))
            contactActions.addView(TextView(this@ProfileActivity).apply{text="QR-код контакта";textSize=16f;gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),0,dp(18),0);setTextColor(Palette.BLUE);setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr_code,0,0,0);compoundDrawablePadding=dp(12);compoundDrawableTintList=ColorStateList.valueOf(Palette.BLUE);setOnClickListener{startActivity(Intent(this@ProfileActivity,ContactQrActivity::class.java).putExtra("user",u.toString()))}},LinearLayout.LayoutParams(MATCH_PARENT,dp(54)))
            contactActions.addView(TextView(this@ProfileActivity).apply{text="Поделиться контактом";textSize=16f;gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),0,dp(18),0);setTextColor(Palette.BLUE);setOnClickListener{shareContact(u)}},LinearLayout.LayoutParams(MATCH_PARENT,dp(54)))
            if(u.optBoolean("is_contact"))contactActions.addView(TextView(this@ProfileActivity).apply{text="Удалить из контактов";textSize=16f;gravity=Gravity.CENTER_VERTICAL;setPadding(dp(18),0,dp(18),0);setTextColor(0xffe45757.toInt());setOnClickListener{removeContact(u)}},LinearLayout.LayoutParams(MATCH_PARENT,dp(54)))
            box.addView(contactActions,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(dp(10),0,dp(10),dp(10))})
        }
        // The shared-media panel is added only when a non-blank chat_id extra was passed.
        intent.getStringExtra("chat_id")?.takeIf{it.isNotBlank()}?.let{addSharedMedia(box,it)}
    }

    /**
     * Four tabs share one body. Each tap sets the body's tag before loading, and the first load
     * uses "media" to match the initial tag.
     */
    private fun addSharedMedia(box:LinearLayout,chatId:String){
        val panel=vertical().apply{setPadding(dp(7),dp(9),dp(7),dp(16));background=glass(25);elevation=dp(4).toFloat()}
        val tabs=LinearLayout(this).apply{gravity=Gravity.CENTER;setPadding(dp(3),dp(3),dp(3),dp(3));background=rounded(if(isDark())0x663b5262 else 0xbbe9f0f4.toInt(),dp(18))}
        // The body's tag is the tab last tapped; a slower answer for an earlier tab is dropped.
        val body=vertical().apply{setBackgroundColor(Color.TRANSPARENT);tag="media"}
        listOf("Медиа" to "media","Файлы" to "files","Ссылки" to "links","Аудио" to "audio").forEach{(title,key)->
            tabs.addView(TextView(this).apply{text=title;textSize=12.5f;gravity=Gravity.CENTER;setTextColor(Palette.BLUE);setOnClickListener{body.tag=key;loadSharedMedia(chatId,body,key)}},LinearLayout.LayoutParams(0,dp(45),1f))
        }
        panel.addView(tabs,LinearLayout.LayoutParams(MATCH_PARENT,dp(51)));panel.addView(body)
        box.addView(panel,LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(dp(8),0,dp(8),dp(10))}); loadSharedMedia(chatId,body,"media")
    }
    /**
     * Fetches one category of the chat's messages. A failure is ignored, and the body keeps
     * whatever it last showed. An empty result shows a single placeholder text.
     */
    private fun loadSharedMedia(chatId:String,body:LinearLayout,category:String)=thread{
        runCatching{JSONArray(Api.request("/chats/$chatId/media?category=$category")).let{ a->List(a.length()){i->a.getJSONObject(i)}}}.onSuccess{all->
            runOnUiThread{if(body.tag!=category)return@runOnUiThread;body.removeAllViews(); if(all.isEmpty()){body.addView(TextView(this).apply{text="Здесь пока ничего нет";gravity=Gravity.CENTER;setPadding(0,dp(32),0,dp(32));setTextColor(Palette.secondary(this@ProfileActivity))}) ;return@runOnUiThread }
                // The "media" tab builds a thumbnail grid. The other tabs list at most 30 rows: an
                // attachment name for files, a fixed voice-message label for audio, or the message
                // text for links. Long-pressing a row jumps to its message.
                if(category=="media"){
                    // One grid cell per attachment; messages without an attachment list fall back to their single attachment id
                    val items=JSONArray()
                    // For example, a message with attachments [a, b] adds two items, while one
                    // without an "attachments" array adds one item with its attachment_id, which
                    // may be empty. Each item also carries the message's kind and id.
                    all.forEach{m->(m.optJSONArray("attachments")?:JSONArray().put(JSONObject().put("id",m.optString("attachment_id")))).let{files->repeat(files.length()){i->val f=files.optJSONObject(i);if(f!=null)items.put(JSONObject().put("id",f.optString("id")).put("kind",m.optString("kind")).put("message_id",m.optString("id")))}}}
                    // Three equal columns come from zero width with weight 1, and at most 18
                    // cells, or six rows, are added. Each cell's thumbnail loads into the view
                    // just added, at size 340. A tap opens the viewer with the full items list,
                    // including items past 18, at index i. A long press jumps to the source
                    // message.
                    val grid=GridLayout(this).apply{columnCount=3
                        repeat(minOf(items.length(),18)){i->val item=items.optJSONObject(i)?:return@repeat;addView(ImageView(context).apply{scaleType=ImageView.ScaleType.CENTER_CROP;background=rounded(Palette.divider(context),dp(9));clipToOutline=true;outlineProvider=android.view.ViewOutlineProvider.BACKGROUND;setOnClickListener{startActivity(Intent(this@ProfileActivity,MediaViewerActivity::class.java).putExtra("media",items.toString()).putExtra("index",i))};setOnLongClickListener{goToMessage(chatId,item.optString("message_id"));true}},GridLayout.LayoutParams().apply{width=0;height=dp(108);columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1,1f);setMargins(dp(2),dp(2),dp(2),dp(2))});MediaThumbnailLoader.load(getChildAt(childCount-1) as ImageView,item.optString("id"),340)}
                    }
                    body.addView(grid)
                    // Beyond 18 items, a link showing the total count opens the full chat media
                    // screen.
                    if(items.length()>18)body.addView(TextView(this).apply{text="Показать все · ${items.length()}";gravity=Gravity.CENTER;textSize=14f;setTextColor(Palette.BLUE);setPadding(0,dp(13),0,dp(10));setOnClickListener{startActivity(Intent(this@ProfileActivity,ChatMediaActivity::class.java).putExtra("chat_id",chatId).putExtra("title","Медиа"))}})
                }else all.take(30).forEach{m->body.addView(TextView(this).apply{text=when(category){"files"->"📎  "+m.optString("attachment_name","Файл");"audio"->"🎤  Голосовое сообщение";else->m.optString("text")};textSize=15f;setPadding(dp(14),dp(13),dp(14),dp(13));setTextColor(Palette.text(context));background=rounded(if(isDark())0x553b5262 else 0x99eef3f6.toInt(),dp(14));setOnLongClickListener{goToMessage(chatId,m.optString("id"));true}},LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{setMargins(dp(3),dp(3),dp(3),dp(3))})}
            }
        }
    }
    /**
     * ChatActivity takes a whole chat object, so the full chat list is fetched to find the one
     * with this id. If none matches, first throws, runCatching absorbs it, and nothing opens.
     */
    fun goToMessage(chatId:String,messageId:String)=thread{runCatching{JSONArray(Api.request("/chats")).let{ a->List(a.length()){a.getJSONObject(it)}}.first{it.optString("id")==chatId}}.onSuccess{chat->runOnUiThread{startActivity(Intent(this,ChatActivity::class.java).putExtra("chat",chat.toString()).putExtra("jump_message_id",messageId))}}}
    /**
     * A tile with a white icon over a white label, used in the header's four-action row; the whole
     * tile is the click target.
     */
    private fun action(icon:Int,label:String,onClick:()->Unit)=vertical().apply{gravity=Gravity.CENTER;setOnClickListener{onClick()};isClickable=true;background=rounded(0x12ffffff,dp(17));addView(ImageView(this@ProfileActivity).apply{setImageResource(icon);imageTintList=ColorStateList.valueOf(Color.WHITE);setPadding(dp(8),dp(7),dp(8),dp(7))},LinearLayout.LayoutParams(dp(38),dp(38)));addView(TextView(this@ProfileActivity).apply{text=label;textSize=12f;gravity=Gravity.CENTER;setTextColor(Color.WHITE)})}
    private fun valueRow(value:String,caption:String)=vertical().apply{setBackgroundColor(Color.TRANSPARENT);setPadding(dp(8),dp(9),dp(8),dp(9));addView(TextView(this@ProfileActivity).apply{text=value;textSize=16f;setTextColor(Palette.text(context))});addView(TextView(this@ProfileActivity).apply{text=caption;textSize=13f;setTextColor(Palette.secondary(context))})}
    /**
     * A card background with a diagonal gradient and a 1dp stroke, both picked by dark mode; r is
     * the corner radius in dp.
     */
    private fun glass(r:Int)=GradientDrawable(GradientDrawable.Orientation.TL_BR,if(isDark())intArrayOf(0xdd263847.toInt(),0xbb1e2d39.toInt()) else intArrayOf(0xebffffff.toInt(),0xddeaf2f7.toInt())).apply{cornerRadius=dp(r).toFloat();setStroke(dp(1),if(isDark())0x665e8298 else 0x99ffffff.toInt())}
    /**
     * Muting needs a chat id, so a profile opened without one only gets a hint toast. The choices
     * send 0 to unmute, 3600 for one hour, and -1 for no end.
     */
    private fun soundMenu(chatId:String){
        if(chatId.isBlank()){Toast.makeText(this,"Откройте профиль из диалога",Toast.LENGTH_SHORT).show();return}
        RalvevanMenu.show(this,"Уведомления",listOf(
            RalvevanMenu.Item(R.drawable.ic_speaker,"Включить звук"){setSound(chatId,0)},
            RalvevanMenu.Item(R.drawable.ic_mic_off,"Выключить на 1 час"){setSound(chatId,3600)},
            RalvevanMenu.Item(R.drawable.ic_mic_off,"Выключить навсегда"){setSound(chatId,-1)}
        ))
    }
    /**
     * Sends mute_seconds with PATCH. Only 0 gets the "enabled" toast; any other value reports
     * notifications as off. A failure shows nothing.
     */
    private fun setSound(chatId:String,seconds:Int)=thread{runCatching{Api.request("/chats/$chatId/settings","PATCH",JSONObject().put("mute_seconds",seconds))}.onSuccess{runOnUiThread{Toast.makeText(this,if(seconds==0)"Уведомления включены" else "Уведомления выключены",Toast.LENGTH_SHORT).show()}}}
    /**
     * Asks the server for the direct chat with this user, then opens a text chat for mode "chat"
     * or a call screen for any other mode, with video only for "video". A missing user id throws
     * inside runCatching and ends in an error toast.
     */
    private fun openConversation(user:JSONObject,mode:String)=thread{runCatching{JSONObject(Api.request("/chats/direct","POST",JSONObject().put("user_id",user.getString("id"))))}.onSuccess{chat->runOnUiThread{
        if(mode=="chat"){startActivity(Intent(this,ChatActivity::class.java).putExtra("chat",chat.toString()))}
        else{startActivity(Intent(this,CallActivity::class.java).putExtra("chat_id",chat.optString("id")).putExtra("target_id",user.optString("id")).putExtra("target_name",user.optString("display_name")).putExtra("video",mode=="video"))}
    }}.onFailure{runOnUiThread{Toast.makeText(this,it.message,Toast.LENGTH_LONG).show()}}}

    /**
     * Adding and removing a contact both refetch the profile, so show() redraws the contact rows
     * with the new is_contact state.
     */
    private fun addContact(u:JSONObject)=thread{runCatching{Api.request("/contacts/${u.getString("id")}","POST")}.onSuccess{reload(u.getString("id"))}.onFailure{runOnUiThread{Toast.makeText(this,it.message,Toast.LENGTH_LONG).show()}}}
    private fun removeContact(u:JSONObject)=thread{runCatching{Api.request("/contacts/${u.getString("id")}","DELETE")}.onSuccess{reload(u.getString("id"))}.onFailure{runOnUiThread{Toast.makeText(this,it.message,Toast.LENGTH_LONG).show()}}}
    /**
     * The field starts with the current alias, or empty when there is none, with the cursor at the
     * end. The saved text is trimmed, and an empty result is still sent as the new local_name.
     */
    private fun editAlias(u:JSONObject){val input=EditText(this).apply{hint="Имя только для вас";setText(u.optString("local_name").takeIf{it!="null"});setSelection(text.length);setPadding(dp(18),dp(8),dp(18),dp(8))};AlertDialog.Builder(this).setTitle("Имя контакта").setView(input).setNegativeButton("Отмена",null).setPositiveButton("Сохранить"){_,_->thread{runCatching{Api.request("/contacts/${u.getString("id")}","PATCH",JSONObject().put("local_name",input.text.toString().trim()))}.onSuccess{reload(u.getString("id"))}.onFailure{runOnUiThread{Toast.makeText(this,it.message,Toast.LENGTH_LONG).show()}}}}.show()}
    /**
     * Refetches the user and redraws on success; a failure leaves the current view unchanged.
     */
    fun reload(id:String)=thread{runCatching{JSONObject(Api.request("/users/$id"))}.onSuccess{runOnUiThread{show(holder,it)}}}
    private fun shareContact(u:JSONObject){val link="https://app.messenger.example/contact/${u.optString("username")}";startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,"${u.optString("display_name")} · @${u.optString("username")}\n$link"),"Поделиться контактом"))}
}
