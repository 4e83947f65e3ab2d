/*
 * Builds every settings screen of the messenger in code and swaps between sections by rebuilding
 * the whole view tree. show(section) replaces the Back callback, adds a top bar, and fills a
 * scrolling body through one section builder. The builders share row helpers (addGroup, setting,
 * note, addAction, slider) and the glass background. Simple choices go straight into AppSettings
 * preferences. Privacy saves, account deletion and device token registration go to worker threads
 * through the top-level functions at the end, which build a task object and invoke it.
 */
package com.ralvevan.messenger

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * One activity hosts all sections, so moving between them only calls show() again on the same
 * instance, and the Back callback and content view are swapped in place.
 */
class SettingsActivity : AppCompatActivity() {
    // The system Back handling of the shown section; replaced on every show().
    private var back: OnBackPressedCallback? = null
    // Copies the picked image into app storage and uses it as the chat wallpaper
    private val pick: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The file name is fixed, so a new pick overwrites the previous custom image, and
            // choosing a preset wallpaper in chats() deletes this same file.
            val out = File(filesDir, "chat-wallpaper")
            // use closes both streams even if copyTo throws partway through the copy.
            contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
            // Storing the path together with style "custom" makes the custom image the active
            // style; recreate() restarts the activity so the new wallpaper settings are read
            // again.
            AppSettings.prefs(this).edit().putString("wallpaper", out.absolutePath).putString("wallpaper_style","custom").apply(); recreate()
        }
    }
    /**
     * The "section" extra picks the first screen to show; without it the main list opens.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); telegramWindow(this); show(intent.getStringExtra("section") ?: "main") }

    internal fun show(section: String) {
        // Removing the previous callback first keeps exactly one Back handler registered, bound to
        // the section now shown; without this, callbacks would pile up on each show(). Registering
        // with the activity as owner ties the callback to its lifecycle.
        back?.remove(); back = object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = SectionBackHandler(section, this@SettingsActivity)() }.also { onBackPressedDispatcher.addCallback(this, it) }
        // Only the five listed keys get their own titles; any other string, including "main", gets
        // the general title.
        val title = when (section) { "chats" -> "Чаты и оформление"; "notifications" -> "Уведомления"; "privacy" -> "Конфиденциальность"; "storage" -> "Данные и хранилище"; "help" -> "Помощь и о приложении"; else -> "Настройки" }
        val root = vertical().apply { setBackgroundColor(Palette.screen(this@SettingsActivity)) }
        // The top bar arrow mirrors Back: on the main list it closes the activity, and in any
        // other section it returns to the main list.
        root.addView(topBar(title, "‹", { if(section == "main") finish() else show("main") }))
        // The bottom padding is 28dp plus bottomSystemInset(), so the last row can scroll clear of
        // the system bar area.
        val body = vertical().apply { setPadding(dp(12),dp(12),dp(12),dp(28) + bottomSystemInset()) }
        when (section) {
            "chats" -> chats(body)
            "notifications" -> notifications(body)
            "privacy" -> privacy(body)
            "storage" -> storage(body)
            "main" -> main(body)
            else -> help(body)
        }
        // A height of 0 with weight 1 gives the scroll view all height left under the top bar, and
        // isFillViewport stretches a short body to fill it.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(body) }, LinearLayout.LayoutParams(MATCH_PARENT,0,1f))
        setContentView(root)
    }

    /**
     * The main list is a profile card that opens ProfileActivity with the user JSON, followed by
     * three groups of rows that either switch section or open another screen.
     */
    private fun main(body: LinearLayout) {
        // With no cached user, an empty JSONObject makes every optString below fall back to its
        // default: the name becomes "Пользователь" and the username shows as a bare "@".
        val user = Api.user() ?: JSONObject()
        val name = user.optString("display_name", "Пользователь")
        // org.json's optString turns a JSON null into the text "null", so that value is filtered
        // out together with blank strings.
        val emoji = user.optString("status_emoji").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
        body.addView(LinearLayout(this).apply {
            gravity=Gravity.CENTER_VERTICAL; setPadding(dp(16),dp(15),dp(13),dp(15)); background=glass(24); elevation=dp(3).toFloat(); isClickable=true
            setOnClickListener{startActivity(Intent(context, ProfileActivity::class.java).putExtra("user", user.toString()))}
            addView(AvatarView(context).apply { bind(name,user.optString("avatar_url").takeIf{it.isNotBlank()&&it!="null"}) }, LinearLayout.LayoutParams(dp(68),dp(68)))
            // trim() drops the trailing space when there is no emoji; a name of "Anna" with an
            // empty emoji shows as "Anna".
            addView(vertical().apply { setBackgroundColor(Color.TRANSPARENT); setPadding(dp(14),0,dp(8),0); addView(TextView(context).apply { text = "$name $emoji".trim(); textSize=20f; typeface=Typeface.DEFAULT_BOLD; setTextColor(Palette.text(context)) })
                // The second line prefers the status text and falls back to "@username" when the
                // status is blank or "null".
                addView(TextView(context).apply { text = user.optString("status_text").takeIf { it.isNotBlank() && it != "null" } ?: "@${user.optString("username")}"; textSize=14f; maxLines=1; setTextColor(Palette.secondary(context)); setPadding(0,dp(3),0,0) })
            }, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); addView(chevron(), LinearLayout.LayoutParams(dp(28),dp(44)))
        }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { bottomMargin = dp(15) })

        // Both account rows open other screens or sections; the profile row and the card above
        // pass the same user JSON to ProfileActivity.
        addGroup(body, "Аккаунт", listOf(
            setting(R.drawable.ic_profile, "Профиль", "Имя, фото, статус и эмодзи") { startActivity(Intent(this, ProfileActivity::class.java).putExtra("user", user.toString())) },
            setting(R.drawable.ic_security_shield, "Конфиденциальность и безопасность", "Сквозное шифрование и защита уведомлений") { show("privacy") }
        ))
        // The first three rows switch this activity's section, accessibility opens the system
        // settings screen, and the language row only shows a toast.
        addGroup(body, "Приложение", listOf(
            setting(R.drawable.ic_chats, "Чаты", "Тема, обои и внешний вид") { show("chats") },
            setting(R.drawable.ic_speaker, "Уведомления", "Сообщения, звонки и предпросмотр") { show("notifications") },
            setting(R.drawable.ic_download, "Данные и хранилище", "Кэш, обновления и память") { show("storage") },
            setting(R.drawable.ic_settings, "Специальные возможности", "Системные настройки доступности") { startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            setting(R.drawable.ic_info, "Язык приложения", "Русский · язык устройства") { Toast.makeText(this@SettingsActivity, "Сейчас доступен русский язык", Toast.LENGTH_SHORT).show() }
        ))
        // An unknown section string also reaches help(), through the else branch in show().
        addGroup(body, "Поддержка", listOf(setting(R.drawable.ic_info, "Помощь и о приложении", "Версия, обновления и сведения") { show("help") }))
    }

    /**
     * Builds the privacy section: who may start a dialog, the end-to-end encryption switch with
     * its status line, and the account deletion entry.
     */
    private fun privacy(body: LinearLayout) {
        body.addView(sectionLabel("Кто может начать со мной диалог"))
        val user = Api.user() ?: JSONObject()
        body.addView(RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL; background = glass(20); setPadding(dp(12),dp(5),dp(12),dp(5))
            // Each button's tag holds the value sent to the server, and its label is only for
            // display; the stored "message_privacy" falls back to "everyone" when absent.
            listOf("everyone" to "Все пользователи", "contacts" to "Только мои контакты").forEach { (value,label) ->
                addView(RadioButton(context).apply { id=View.generateViewId(); text=label; tag=value; isChecked=user.optString("message_privacy","everyone")==value; setTextColor(Palette.text(context)) }, LinearLayout.LayoutParams(MATCH_PARENT,dp(50)))
            }
            // The listener is attached after the buttons are checked, so building the group does
            // not trigger a save. The network save runs on a new thread, and an id with no
            // matching button returns without saving.
            setOnCheckedChangeListener { group, id -> val value=group.findViewById<RadioButton>(id)?.tag?.toString() ?: return@setOnCheckedChangeListener; thread { savePrivacy(this@SettingsActivity, value) } }
        }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { bottomMargin = dp(14) })
        body.addView(note("Защищённые личные чаты шифруются на устройствах. Сервер передаёт зашифрованные данные и не получает текст сообщения."))

        // The status line is a separate view so updateE2eeStatus can rewrite it after each change
        // without touching the switch.
        val status = TextView(this).apply { textSize=13f; setTextColor(Palette.secondary(context)); setPadding(dp(16),0,dp(16),dp(14)) }
        val sw = com.google.android.material.materialswitch.MaterialSwitch(this).apply {
            // The initial state comes from the stored flag and is set before the listener exists,
            // so opening the screen does not start an enrollment.
            text="Сквозное шифрование"; textSize=16f; setTextColor(Palette.text(context)); setPadding(dp(16),dp(12),dp(12),dp(4)); isChecked=AppSettings.e2eeEnabled(this@SettingsActivity)
        }
        // A local function so both the initial render and the result callbacks refresh the text
        // from the switch's current checked state.
        fun updateStatus() = updateE2eeStatus(status, sw)
        updateStatus()
        // Set while the switch is changed programmatically so the listener does not react
        var ignore = false
        // A user toggle starts E2eeEnrollment.setEnabled with the requested state and waits for
        // its result before the switch settles.
        sw.setOnCheckedChangeListener { _, enabled ->
            if (ignore) return@setOnCheckedChangeListener
            // Disabling the switch blocks a second toggle while the first request is still
            // running.
            sw.isEnabled = false
            status.text = if (enabled) "Регистрирую ключ устройства…" else "Сохраняю настройку…"
            // The result handling is posted with runOnUiThread because it changes views.
            E2eeEnrollment.setEnabled(this, enabled) { result -> runOnUiThread {
                sw.isEnabled = true
                // On success the switch and the stored flag take the requested value. The flag is
                // written only on success.
                result.onSuccess { ignore = true; sw.isChecked = enabled; AppSettings.setE2eeEnabled(this, enabled); updateStatus(); ignore = false }
                    .onFailure { ignore = true; sw.isChecked = !enabled; updateStatus(); ignore = false; Toast.makeText(this, it.message ?: "Ошибка шифрования", Toast.LENGTH_SHORT).show() }
            } }
        }
        // Switch and status share one rounded card so they read as a single setting.
        body.addView(vertical().apply { background=glass(22); addView(sw); addView(status) }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { bottomMargin = dp(12) })
        body.addView(note("Важно: если собеседник использует старую версию или его ключ временно недоступен, чат останется рабочим и один раз предупредит об отправке обычным способом."))

        body.addView(sectionLabel("Аккаунт"))
        body.addView(LinearLayout(this).apply {
            // Tapping anywhere on the row only opens the confirmation dialog; nothing is deleted
            // until that dialog passes its checks.
            gravity=Gravity.CENTER_VERTICAL; setPadding(dp(16),dp(10),dp(12),dp(10)); background=glass(20); isClickable=true; setOnClickListener{confirmDeleteAccount()}
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_delete); imageTintList=ColorStateList.valueOf(0xFFE5484DL.toInt()); setPadding(dp(8),dp(8),dp(8),dp(8)) }, LinearLayout.LayoutParams(dp(42),dp(42)))
            addView(vertical().apply { setBackgroundColor(Color.TRANSPARENT); setPadding(dp(11),0,dp(6),0); addView(TextView(context).apply { text="Удалить аккаунт"; textSize=16f; typeface=Typeface.DEFAULT_BOLD; setTextColor(0xFFE5484DL.toInt()) })
                addView(TextView(context).apply { text="Закрыть доступ и удалить личные данные"; textSize=12.5f; setTextColor(Palette.secondary(context)); setPadding(0,dp(2),0,0) }) }, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
            addView(chevron(), LinearLayout.LayoutParams(dp(24),dp(44)))
        }, LinearLayout.LayoutParams(MATCH_PARENT,dp(68)).apply { bottomMargin = dp(10) })
    }

    /**
     * Deletion needs two inputs: a non-blank current password and the word УДАЛИТЬ. Both go to
     * DeleteAccountTask together with the dialog and its controls.
     */
    private fun confirmDeleteAccount() {
        val context=this
        val form = vertical().apply { setPadding(dp(22),dp(4),dp(22),0) }
        form.addView(TextView(context).apply { text="Доступ будет закрыт сразу. Профиль, устройства, ключи шифрования, контакты и аватары будут удалены. Уже отправленные сообщения и вложения останутся у участников бесед как сообщения «Удалённого аккаунта»."; textSize=14f; setTextColor(Palette.secondary(context)); setPadding(0,0,0,dp(14)) })
        // Captured by the touch listener so the eye toggle remembers its state across taps.
        var visible=false
        // The touch listener below treats an ACTION_UP within the last 48dp of the field as a tap
        // on the eye icon. It swaps the transformation method and the icon, clamps the cursor back
        // into the text, calls performClick for accessibility, and consumes the event. Any other
        // touch falls through to normal editing.
        val password = EditText(context).apply { hint="Текущий пароль"; inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; isSingleLine=true; setTextColor(Palette.text(context)); setHintTextColor(Palette.secondary(context)); backgroundTintList=ColorStateList.valueOf(Palette.BLUE); compoundDrawableTintList=ColorStateList.valueOf(Palette.secondary(context)); compoundDrawablePadding=dp(8); setPadding(paddingLeft,paddingTop,dp(8),paddingBottom); setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_eye_open,0) }
        // Tapping the eye icon at the end of the field toggles password visibility
        password.setOnTouchListener { _, event -> if (event.action==android.view.MotionEvent.ACTION_UP && event.x >= password.width - dp(48)) { visible = !visible; val start=password.selectionStart.coerceAtLeast(0); password.transformationMethod = if(visible) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance(); password.setCompoundDrawablesWithIntrinsicBounds(0,0,if(visible) R.drawable.ic_eye_closed else R.drawable.ic_eye_open,0); password.setSelection(start.coerceAtMost(password.text?.length ?: 0)); password.contentDescription = if (visible) "Пароль показан. Нажмите, чтобы скрыть" else "Пароль скрыт. Нажмите, чтобы показать"; password.performClick(); true } else false }
        // TYPE_TEXT_FLAG_CAP_CHARACTERS only asks the keyboard for capitals; the check below is
        // case-insensitive anyway.
        val confirmation = EditText(context).apply { hint="Введите УДАЛИТЬ"; inputType=InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS; isSingleLine=true; setTextColor(Palette.text(context)); setHintTextColor(Palette.secondary(context)); backgroundTintList=ColorStateList.valueOf(Palette.BLUE) }
        form.addView(password, LinearLayout.LayoutParams(MATCH_PARENT,dp(56)))
        form.addView(confirmation, LinearLayout.LayoutParams(MATCH_PARENT,dp(56)))
        // Both buttons get null listeners here. Dialog buttons only exist after the dialog is
        // shown, so the real positive handler is attached in the show listener.
        val dialog = AlertDialog.Builder(context).setTitle("Удалить аккаунт?").setView(form).setNegativeButton("Отмена",null).setPositiveButton("Удалить",null).create()
        // The positive button is rewired so the dialog stays open until the input is valid
        dialog.setOnShowListener {
            // getButton is valid here because the dialog has been shown by this point.
            val action=dialog.getButton(AlertDialog.BUTTON_POSITIVE); action.setTextColor(0xFFE5484DL.toInt())
            action.setOnClickListener {
                // The password is taken as typed, while the confirmation word is trimmed, so
                // surrounding spaces around УДАЛИТЬ are accepted.
                val currentPassword=password.text?.toString().orEmpty(); val word=confirmation.text?.toString()?.trim().orEmpty()
                // Checks run in order and stop at the first failure. With an empty password and a
                // wrong word, only the password error is shown and focused.
                when {
                    currentPassword.isBlank() -> { password.error="Введите текущий пароль"; password.requestFocus() }
                    // ignoreCase lets "удалить" pass as well as "УДАЛИТЬ".
                    !word.equals("УДАЛИТЬ",ignoreCase=true) -> { confirmation.error="Введите слово УДАЛИТЬ"; confirmation.requestFocus() }
                    else -> {
                        // Both buttons and both fields are disabled so a second tap cannot start
                        // another request; the task receives these views, and the dialog stays
                        // open here.
                        action.isEnabled=false; dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled=false
                        password.isEnabled=false; confirmation.isEnabled=false
                        // The network call runs on a new thread with the password and the word as
                        // entered.
                        thread { deleteAccount(this@SettingsActivity, currentPassword, word, dialog, action, password, confirmation) }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Builds the appearance section: theme radio group, preset wallpaper styles, a custom image
     * picker, and the brightness and blur sliders, all backed by AppSettings preferences.
     */
    private fun chats(body: LinearLayout) {
        body.addView(sectionLabel("Тема приложения"))
        body.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL; background = glass(20); setPadding(dp(10),dp(5),dp(10),dp(5))
            // Each button's tag is the stored theme key, and the one matching AppSettings.theme is
            // checked before the listener is attached.
            listOf("system" to "Авто","light" to "Светлая","dark" to "Тёмная").forEach { (mode,label) -> addView(RadioButton(context).apply{id=View.generateViewId(); text=label; tag=mode; isChecked=AppSettings.theme(context)==mode; setTextColor(Palette.text(context))}, LinearLayout.LayoutParams(0,dp(52),1f)) }
            // Changing the theme writes "theme", applies it through AppSettings.applyTheme, and
            // recreates the activity so every view is rebuilt with the new palette.
            setOnCheckedChangeListener { group,id -> val mode=group.findViewById<RadioButton>(id).tag.toString(); AppSettings.prefs(this@SettingsActivity).edit().putString("theme",mode).apply(); AppSettings.applyTheme(this@SettingsActivity); recreate() }
        }); body.addView(sectionLabel("Обои чата"))
        val styles = RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL; background = glass(20); setPadding(dp(10),dp(7),dp(10),dp(7))
            // The tags are the stored "wallpaper_style" values; a custom image matches none of
            // them, so no preset is checked while it is active.
            listOf("theme" to "Авто по теме","signature" to "Светлый RALVEVAN","midnight" to "Ночной синий","ocean" to "Океан","classic" to "Классический фон").forEach { (value,label) ->
                addView(RadioButton(context).apply { id=View.generateViewId(); text=label; tag=value; isChecked = AppSettings.wallpaperStyle(context) == value; setTextColor(Palette.text(context)) })
            }
            // Choosing a preset deletes the custom image file and its "wallpaper" path, so the
            // preset style takes over.
            setOnCheckedChangeListener { group,id -> val value = group.findViewById<RadioButton>(id).tag.toString(); File(filesDir, "chat-wallpaper").delete(); AppSettings.prefs(this@SettingsActivity).edit().remove("wallpaper").putString("wallpaper_style", value).apply() }
        }
        // The picker is limited to image MIME types, and its result is handled by the pick
        // launcher field.
        body.addView(styles); body.addView(addAction("Выбрать своё изображение") { pick.launch("image/*") })
        body.addView(sectionLabel("Яркость обоев"))
        // Brightness ranges from 0 to 100 and is written on every progress change, so dragging
        // saves many times.
        body.addView(slider(AppSettings.brightness(this),100){AppSettings.prefs(this).edit().putInt("brightness",it).apply()})
        // Blur uses the same slider helper with a range of 0 to 30 and the "blur" key.
        body.addView(sectionLabel("Размытие обоев")); body.addView(slider(AppSettings.blur(this),30){AppSettings.prefs(this).edit().putInt("blur",it).apply()})
    }

    /**
     * Only the message-preview toggle is kept in the app; sound and vibration are left to the
     * system notification settings opened below.
     */
    private fun notifications(body: LinearLayout) {
        body.addView(note("Системные звуки, вибрация и важность настраиваются в каналах Android. Отдельные чаты можно отключать из профиля собеседника или меню диалога."))
        val preview = com.google.android.material.materialswitch.MaterialSwitch(this).apply {
            text="Показывать текст сообщения"; textSize=16f; setTextColor(Palette.text(context)); setPadding(dp(16),dp(9),dp(12),dp(9)); isChecked=AppSettings.notificationPreview(context)
            // After storing the preview flag locally, the device registration is sent again so the
            // server side receives the new preference.
            setOnCheckedChangeListener { _,enabled -> AppSettings.setNotificationPreview(this@SettingsActivity,enabled); syncDevicePreference() }
        }
        body.addView(LinearLayout(this).apply { background=glass(20); addView(preview,LinearLayout.LayoutParams(MATCH_PARENT,dp(60))) }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { bottomMargin=dp(12) })
        body.addView(addAction("Настроить звуки и вибрацию Android") {
            // EXTRA_APP_PACKAGE points the system screen at this app's own notification settings.
            startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,packageName))
        })
    }

    /**
     * Shows cache usage with a clear action, plus two update actions that are the same ones help()
     * offers.
     */
    private fun storage(body: LinearLayout) {
        // The size is divided twice by 1024; a size of 52428800 becomes 50.0 and is shown as "50.0
        // МБ из 1536 МБ".
        val mb = MediaCache.size(this) / 1024.0 / 1024.0
        // After clearing, show("storage") rebuilds the section so the row shows the new size.
        addGroup(body, "Хранилище", listOf(setting(R.drawable.ic_download, "Офлайн-кэш", "%.1f МБ из 1536 МБ".format(mb)){MediaCache.clear(this);Toast.makeText(this, "Кэш очищен", Toast.LENGTH_SHORT).show();show("storage")}))
        body.addView(note("Медиа хранится локально до лимита 1,5 ГБ. Очистка кэша не удаляет сообщения и файлы с сервера."))
        body.addView(sectionLabel("Обновление приложения"))
        // Update checks are handed entirely to UpdateManager.
        body.addView(addAction("Проверить и скачать обновление") { UpdateManager.check(this,true) })
        body.addView(addAction("Установить загруженное обновление") { UpdateManager.installDownloaded(this) })
    }

    /**
     * The username line is empty after "@" when no user is cached.
     */
    private fun help(body: LinearLayout) {
        val user = Api.user(); body.addView(note("Ralvevan Messenger — закрытый семейный мессенджер.\n\nВерсия 0.10.0-beta23 (92)\nАккаунт: @${user?.optString("username").orEmpty()}"))
        body.addView(addAction("Проверить и скачать обновление") { UpdateManager.check(this,true) })
        body.addView(addAction("Установить загруженное обновление") { UpdateManager.installDownloaded(this) })
        // Opens the app page in whatever handles ACTION_VIEW for that web address.
        body.addView(addAction("Открыть страницу приложения") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.messenger.example"))) })
    }

    /**
     * The token is fetched asynchronously, and its success listener runs on the main thread, so
     * registration is moved to a worker thread. Only the success path does anything.
     */
    private fun syncDevicePreference() { FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> thread { registerDeviceToken(this, token) } } }

    /**
     * Adds a labelled rounded card with each row 68dp tall and a 1px divider between rows but not
     * after the last one.
     */
    private fun addGroup(body:LinearLayout,title:String,rows:List<View>){
        // clipToOutline with the BACKGROUND outline clips the rows to the card's rounded corners.
        body.addView(sectionLabel(title)); body.addView(vertical().apply{background=glass(22);clipToOutline=true;outlineProvider=ViewOutlineProvider.BACKGROUND
            // The 68dp start margin lines the divider up with the row text rather than the icon
            // tile.
            rows.forEachIndexed{i,v->addView(v,LinearLayout.LayoutParams(MATCH_PARENT,dp(68))); if(i<rows.lastIndex)addView(View(context).apply{setBackgroundColor(Palette.divider(context))},LinearLayout.LayoutParams(MATCH_PARENT,1).apply{marginStart=dp(68);marginEnd=dp(14)})}
        }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply{bottomMargin=dp(6)})
    }
    /**
     * Builds one clickable row: a 48dp icon tile, a bold title over a one-line subtitle, and a
     * trailing chevron.
     */
    private fun setting(icon:Int,title:String,subtitle:String,click:()->Unit)=LinearLayout(this).apply{
        gravity=Gravity.CENTER_VERTICAL;setPadding(dp(10),0,dp(9),0);isClickable=true;setOnClickListener{click()}
        // The tile background is chosen by isDark so the blue icon stays visible in both themes.
        addView(FrameLayout(context).apply{background=rounded(if(isDark(context))0xFF172D42.toInt() else 0xFFEEF6FF.toInt(), dp(15))
            addView(ImageView(context).apply{setImageResource(icon);imageTintList=ColorStateList.valueOf(Palette.BLUE);setPadding(dp(12),dp(12),dp(12),dp(12))},FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT))
        },LinearLayout.LayoutParams(dp(48),dp(48)))
        // Weight 1 on the text column lets it take the width between the icon and the chevron, and
        // the subtitle is cut to one line.
        addView(vertical().apply{setBackgroundColor(Color.TRANSPARENT);setPadding(dp(12),0,dp(5),0);addView(TextView(context).apply{text=title;textSize=16f;typeface=Typeface.DEFAULT_BOLD;setTextColor(Palette.text(context))})
            addView(TextView(context).apply{text=subtitle;textSize=12.5f;maxLines=1;setTextColor(Palette.secondary(context));setPadding(0,dp(2),0,0)})
        },LinearLayout.LayoutParams(0,WRAP_CONTENT,1f));addView(chevron(),LinearLayout.LayoutParams(dp(24),dp(44)))
    }
    /**
     * The padding narrows the drawn arrow inside whatever box the caller gives it.
     */
    private fun chevron()=ImageView(this).apply{setImageResource(R.drawable.ic_chevron_right);imageTintList=ColorStateList.valueOf(Palette.secondary(context));setPadding(dp(6),dp(13),dp(2),dp(13))}
    /**
     * Labels are upper-cased at display time, so callers pass normal-case text.
     */
    private fun sectionLabel(text:String)=TextView(this).apply{this.text=text.uppercase();textSize=12f;letterSpacing=.08f;setTextColor(Palette.BLUE);setPadding(dp(8),dp(15),0,dp(7))}
    private fun note(text:String)=TextView(this).apply{this.text=text;textSize=14f;setTextColor(Palette.secondary(context));setPadding(dp(17),dp(16),dp(17),dp(16));background=glass(20)}
    /**
     * The helper sets its own layout params with a 10dp top margin, so callers can add it without
     * passing params.
     */
    private fun addAction(text:String,click:()->Unit)=TextView(this).apply{this.text=text;textSize=16f;gravity=Gravity.CENTER_VERTICAL;setTextColor(Palette.BLUE);setPadding(dp(17),0,dp(17),0);background=glass(18);setOnClickListener{click()}}.apply{layoutParams=LinearLayout.LayoutParams(MATCH_PARENT,dp(56)).apply{topMargin=dp(10)}}
    /**
     * setProgress runs before the listener is set, so building the slider does not call change;
     * afterwards every change, from the user or not, calls it.
     */
    private fun slider(value:Int,max:Int,change:(Int)->Unit)=SeekBar(this).apply{setMax(max);setProgress(value);setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) { change(progress) }
        override fun onStartTrackingTouch(bar: SeekBar?) {}
        override fun onStopTrackingTouch(bar: SeekBar?) {}
    })}
    /**
     * Holding this in the companion means it needs no activity instance; it depends only on the
     * toggle passed in.
     */
    companion object {
        // The status line under the E2EE switch for its checked state.
        fun updateE2eeStatus(status: TextView, toggle: CompoundButton) { status.text = if (toggle.isChecked) "Ключ этого устройства зарегистрирован. В совместимых личных чатах появится белый замок." else "Защита выключена на этом устройстве. Уже зашифрованные сообщения не удаляются." }
    }
    /**
     * The shared card background is a top-left to bottom-right gradient with a 1dp stroke, using
     * one colour pair for dark mode and another for light. The radius is given in dp.
     */
    private fun glass(radius:Int)=GradientDrawable(GradientDrawable.Orientation.TL_BR,if(isDark(this)) intArrayOf(0xE61A2938.toInt(),0xD9142230.toInt()) else intArrayOf(0xF5FFFFFF.toInt(),0xE8EDF7FF.toInt())).apply{cornerRadius=dp(radius).toFloat();setStroke(dp(1),if(isDark(this@SettingsActivity)) 0x425B7B91 else 0xA8FFFFFF.toInt())}
}

// The background work of the screen; each runs on the worker thread its caller starts.
private fun savePrivacy(activity: SettingsActivity, messagePrivacy: String) = PrivacyUpdateTask(activity, messagePrivacy)()
/**
 * The dialog, its button and both fields are passed along so the task can act on them once the
 * request finishes.
 */
private fun deleteAccount(activity: SettingsActivity, password: String, word: String, dialog: AlertDialog, button: Button, passwordField: EditText, confirmationField: EditText) = DeleteAccountTask(activity, password, word, dialog, button, passwordField, confirmationField)()
/**
 * Runs on the worker thread started in syncDevicePreference with the token returned on success.
 */
private fun registerDeviceToken(activity: SettingsActivity, token: String) = SyncDevicePreferenceTask(activity, token)()
