/*
 * Drives sign-in and self-registration through three screens built in code and swapped with
 * setContentView: a login form, a registration form and a pending-request screen. At startup a
 * stored access token goes straight to HomeActivity, and a stored pending registration opens the
 * pending screen, which polls a status endpoint through the main-thread handler. Network calls run
 * on background threads and return their results through runOnUiThread. An approved request logs
 * in with the password saved at submission, while a rejected or expired one stops polling and
 * offers a new request. Each screen builder first removes the poll callback, so an old polling
 * loop never survives a screen change.
 */
package com.ralvevan.messenger

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread

import org.json.JSONObject

import java.util.Locale

class LoginActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so poll and each of its re-posts run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set while a status request is in flight. checkPending returns early while it is true, so a
     * manual tap that lands during a poll does not start a second request. The worker thread
     * clears it after the result handling is queued.
     */
    private var checking = false
    // Whether the pending screen shows a rejected or expired request, which is not polled.
    private var rejected = false
    // Re-checks the pending registration every five seconds while it is scheduled.
    private val poll = object : Runnable {
        override fun run() {
            // Passes false so that failures and a still-pending status stay silent during
            // background polling.
            checkPending(false)
            // Re-posts itself whatever the check returned. The loop ends only through
            // handler.removeCallbacks(poll), which onPause, every screen builder and the final
            // statuses in checkPending call.
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        telegramWindow(this)
        // A token takes priority over a pending registration. If both are stored, the user goes to
        // HomeActivity and this activity finishes.
        if (Api.accessToken() != null) { startActivity(Intent(this, HomeActivity::class.java)); finish() } else if (Api.pendingRegistration() != null) showPending() else showLogin()
    }

    override fun onResume() {
        super.onResume()
        // Resuming restarts polling only for a live request. Without the removeCallbacks, a first
        // launch would queue two loops, one from showPending in onCreate and one here.
        if (Api.pendingRegistration() != null && !rejected) {
            handler.removeCallbacks(poll)
            handler.post(poll)
        }
    }

    override fun onPause() {
        // Stops polling while the screen is not visible, so no status requests or screen swaps
        // happen in the background.
        handler.removeCallbacks(poll)
        super.onPause()
    }

    /**
     * A shared centered column with 30dp padding, plus the top and bottom system insets so that
     * content clears the system bars.
     */
    private fun baseRoot(): LinearLayout = vertical(this).apply {
        gravity = Gravity.CENTER
        setPadding(dp(30), dp(30) + topSystemInset(), dp(30), dp(30) + bottomSystemInset())
    }

    private fun addBrand(root: LinearLayout) {
        val logo = TextView(this).apply {
            text = "A"; textSize = 44f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // A corner radius of 44dp on the 88dp square set below makes the logo a circle.
            background = rounded(Palette.BLUE, dp(44))
            elevation = dp(4).toFloat()
        }
        root.addView(logo, LinearLayout.LayoutParams(dp(88), dp(88)))
        root.addView(TextView(this).apply {
            text = "Ralvevan Messenger"; textSize = 28f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.text(this@LoginActivity)); gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(7))
        })
        root.addView(TextView(this).apply {
            text = "Быстрый и приватный мессенджер\nдля вашей семьи"; textSize = 15f
            setTextColor(Palette.secondary(this@LoginActivity)); gravity = Gravity.CENTER
        })
        root.addView(spacer(28))
    }

    /**
     * Builds a single-line input. The height comes from the caller's layout params (56dp), so only
     * horizontal padding is set. The fill colour follows isDark.
     */
    private fun field(hintValue: String): EditText = EditText(this).apply {
        hint = hintValue; isSingleLine = true; textSize = 16f; setPadding(dp(18), 0, dp(18), 0)
        setTextColor(Palette.text(this@LoginActivity)); setHintTextColor(Palette.secondary(this@LoginActivity))
        background = rounded(
            if (isDark(this@LoginActivity)) 0xFF202B36.toInt() else 0xFFF4F5F7.toInt(),
            dp(14),
            Palette.divider(this@LoginActivity),
            dp(1)
        )
    }

    /**
     * Builds a TextView that acts as a button: solid blue with white text, or transparent with a
     * 1dp blue border when outlined. Callers disable it and dim its alpha to 0.6 while a request
     * runs.
     */
    private fun action(textValue: String, outlined: Boolean = false): TextView = TextView(this).apply {
        text = textValue; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(if (outlined) Palette.BLUE else Color.WHITE)
        background = rounded(
            if (outlined) Color.TRANSPARENT else Palette.BLUE,
            dp(14),
            if (outlined) Palette.BLUE else Color.TRANSPARENT,
            if (outlined) dp(1) else 0
        )
        elevation = if (outlined) 0f else dp(2).toFloat()
        isClickable = true
    }

    private fun showLogin() {
        handler.removeCallbacks(poll)
        val root = baseRoot(); addBrand(root)
        val loginInput = field("Логин")
        val passwordInput = field("Пароль").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        val loginButton = action("ВОЙТИ")
        val createButton = action("СОЗДАТЬ АККАУНТ", true)
        val progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(loginInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
        root.addView(passwordInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { topMargin = dp(12) })
        root.addView(loginButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(18) })
        root.addView(createButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })
        root.addView(progress, LinearLayout.LayoutParams(dp(36), dp(36)).apply { topMargin = dp(12) })
        root.addView(TextView(this).apply {
            text = "Регистрация доступна после подтверждения владельцем"; textSize = 12f
            setTextColor(Palette.secondary(this@LoginActivity)); gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        })

        // Returns early while the button is disabled. A disabled view gets no clicks, but the
        // keyboard Done action still calls this, so the check stops a second login during a
        // request.
        fun doLogin() {
            if (!loginButton.isEnabled) return
            if (loginInput.text.isBlank() || passwordInput.text.isBlank()) {
                Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_SHORT).show(); return
            }
            loginButton.isEnabled = false; loginButton.alpha = 0.6f; progress.visibility = View.VISIBLE
            // The username is trimmed, but the password is sent exactly as typed.
            login(loginInput.text.toString().trim(), passwordInput.text.toString(), loginButton, progress)
        }
        loginButton.setOnClickListener { doLogin() }
        // Consumes every editor action, whatever its id.
        passwordInput.setOnEditorActionListener { _, _, _ -> doLogin(); true }
        createButton.setOnClickListener { showRegistration() }
        setContentView(root)
    }

    /**
     * Runs the login on a new thread. The button and progress are optional because the approval
     * path in checkPending calls this without a form, and then a failure shows only a toast. A
     * failed request or a response that does not parse as JSON takes the onFailure branch.
     */
    private fun login(
        username: String,
        password: String,
        button: TextView? = null,
        progress: ProgressBar? = null
    ) = thread {
        runCatching {
            JSONObject(Api.request("/auth/login", "POST", JSONObject().put("username", username).put("password", password))).also(Api::saveAuth)
        }.onSuccess {
            Api.clearPendingRegistration()
            runOnUiThread { startActivity(Intent(this, HomeActivity::class.java)); finish() }
        }.onFailure { error ->
            runOnUiThread {
                button?.isEnabled = true; button?.alpha = 1f; progress?.visibility = View.GONE
                // Shows the exception message when there is one, otherwise a generic text.
                Toast.makeText(this, error.message ?: "Не удалось войти", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showRegistration() {
        handler.removeCallbacks(poll)
        // Replaces the CENTER gravity of baseRoot, so the taller form starts at the top inside the
        // ScrollView.
        val root = baseRoot().apply { gravity = Gravity.CENTER_HORIZONTAL }
        root.addView(TextView(this).apply {
            text = "Новый аккаунт"; textSize = 27f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Palette.text(this@LoginActivity)); gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = "После отправки владелец сервера проверит заявку"; textSize = 14f
            setTextColor(Palette.secondary(this@LoginActivity)); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(24))
        })
        val displayName = field("Ваше имя")
        val username = field("username (латиницей)")
        val password = field("Пароль — минимум 10 символов").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val confirmation = field("Повторите пароль").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        listOf(displayName, username, password, confirmation).forEachIndexed { index, input ->
            root.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply {
                // The first field gets no top margin and each later one gets 11dp.
                if (index > 0) topMargin = dp(11)
            })
        }
        val sendButton = action("ОТПРАВИТЬ ЗАЯВКУ")
        val backButton = action("У МЕНЯ УЖЕ ЕСТЬ АККАУНТ", true)
        val progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(sendButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(20) })
        root.addView(backButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })
        root.addView(progress, LinearLayout.LayoutParams(dp(36), dp(36)).apply { topMargin = dp(12) })

        // Validates in order: no blank field, a password of at least 10 characters, then an exact
        // match with the confirmation. For example, a 9-character password stops at the length
        // check, even when the confirmation differs.
        fun submit() {
            if (!sendButton.isEnabled) return
            val normalizedName = displayName.text.toString().trim()
            // Locale.ROOT keeps the lowercase mapping independent of the device language, so " Bob
            // " becomes "bob" everywhere.
            val normalizedUsername = username.text.toString().trim().lowercase(Locale.ROOT)
            val normalizedPassword = password.text.toString()
            if (normalizedName.isBlank() || normalizedUsername.isBlank() || normalizedPassword.isBlank()) {
                Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show(); return
            }
            if (normalizedPassword.length < 10) {
                Toast.makeText(this, "Пароль должен содержать минимум 10 символов", Toast.LENGTH_SHORT).show(); return
            }
            if (normalizedPassword != confirmation.text.toString()) {
                Toast.makeText(this, "Пароли не совпадают", Toast.LENGTH_SHORT).show(); return
            }
            sendButton.isEnabled = false; sendButton.alpha = 0.6f; progress.visibility = View.VISIBLE
            // The request body carries the form values, the installation id, the manufacturer and
            // model, the platform and the numeric version code.
            thread {
                val body = JSONObject()
                    .put("display_name", normalizedName).put("username", normalizedUsername).put("password", normalizedPassword)
                    .put("installation_id", InstallationIdentity.id(this)).put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("platform", "android").put("app_version", BuildConfig.VERSION_CODE)
                runCatching { JSONObject(Api.request("/auth/registration-requests", "POST", body)) }
                    .onSuccess { created ->
                        created.put("username", normalizedUsername).put("display_name", normalizedName)
                        Api.savePendingRegistration(created, normalizedPassword)
                        runOnUiThread { showPending() }
                    }.onFailure { error ->
                        runOnUiThread {
                            sendButton.isEnabled = true; sendButton.alpha = 1f; progress.visibility = View.GONE
                            Toast.makeText(this, error.message ?: "Не удалось отправить заявку", Toast.LENGTH_LONG).show()
                        }
                    }
            }
        }
        sendButton.setOnClickListener { submit() }
        confirmation.setOnEditorActionListener { _, _, _ -> submit(); true }
        backButton.setOnClickListener { showLogin() }
        // fillViewport lets the column fill the screen height while the form can still scroll on
        // short screens.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    /**
     * The message replaces the default body text. The rejected flag is stored for onResume. A live
     * request posts poll at once, so the first check runs without the 5-second delay.
     */
    private fun showPending(message: String? = null, rejected: Boolean = false) {
        handler.removeCallbacks(poll)
        // Without a stored request there is nothing to show, so the login form appears instead.
        val request = Api.pendingRegistration() ?: return showLogin()
        this.rejected = rejected
        val root = baseRoot()
        root.addView(TextView(this).apply {
            text = if (rejected) "Заявка отклонена" else "Заявка отправлена"; textSize = 27f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(Palette.text(this@LoginActivity)); gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = message ?: if (rejected) "Владелец сервера отклонил регистрацию @${request.optString("username")}" else "@${request.optString("username")} ожидает подтверждения владельцем сервера.\n\nМожно закрыть приложение — проверка продолжится при следующем запуске."
            textSize = 15f; setTextColor(Palette.secondary(this@LoginActivity)); gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(24))
        })
        val progress = ProgressBar(this)
        root.addView(progress, LinearLayout.LayoutParams(dp(44), dp(44)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val checkButton = action("ПРОВЕРИТЬ СТАТУС", true)
        root.addView(checkButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(24) })
        if (rejected) {
            val retryButton = action("ПОДАТЬ НОВУЮ ЗАЯВКУ")
            root.addView(retryButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(12) })
            // Clears the stored request before opening the form, so a new submission starts from
            // nothing.
            retryButton.setOnClickListener { Api.clearPendingRegistration(); showRegistration() }
            progress.visibility = View.GONE
        } else handler.post(poll)
        // A manual check passes true, so errors and a still-pending status show as toasts.
        checkButton.setOnClickListener { checkPending(true) }
        setContentView(root)
    }

    private fun checkPending(showErrors: Boolean) {
        // Returns silently when no request is stored or a check is already running. The request is
        // matched by its stored id and status_token.
        val request = Api.pendingRegistration() ?: return
        if (checking) return
        checking = true
        thread {
            runCatching {
                JSONObject(Api.request("/auth/registration-requests/status", "POST", JSONObject()
                    .put("request_id", request.optString("id"))
                    .put("status_token", request.optString("status_token"))))
            }.onSuccess { response ->
                runOnUiThread {
                    // Any status other than the three final ones, including an empty or missing
                    // field, counts as still pending.
                    when (response.optString("status")) {
                        "approved" -> {
                            // Approval stops polling and logs in with the password stored at
                            // submission and the username returned by the server. Without a stored
                            // password there is nothing to log in with, so the request is dropped
                            // and the login form is shown.
                            handler.removeCallbacks(poll)
                            val password = Api.pendingRegistrationPassword()
                            if (password.isNullOrBlank()) {
                                Api.clearPendingRegistration(); showLogin()
                            } else login(response.optString("username"), password)
                        }
                        "rejected" -> {
                            handler.removeCallbacks(poll)
                            // A blank rejection_reason is replaced by a default text. Passing true
                            // sets the rejected flag, so onResume does not restart polling.
                            showPending(response.optString("rejection_reason").ifBlank { "Заявка отклонена владельцем" }, true)
                        }
                        "expired" -> { handler.removeCallbacks(poll); showPending("Срок действия заявки истёк. Можно отправить новую.", true) }
                        else -> if (showErrors) Toast.makeText(this, "Заявка всё ещё ожидает подтверждения", Toast.LENGTH_SHORT).show()
                    }
                }
            }.onFailure { error ->
                if (showErrors) runOnUiThread {
                    Toast.makeText(this, error.message ?: "Не удалось проверить заявку", Toast.LENGTH_LONG).show()
                }
            }
            // Runs on the worker thread after either branch has queued its UI work, which unblocks
            // the next manual or polled check.
            checking = false
        }
    }
}
