/*
 * Drives the settings screen against the stub server. Each test opens one section through the
 * "section" extra, taps rows by their visible text, and checks both the stored AppSettings and
 * what the server received or now holds. Saves and network calls finish asynchronously, so waits
 * go through server.until, which runs the main looper. Some tests change process-wide state
 * (system properties, default night mode, package manager shadows) and reset parts of it before
 * they end.
 */
package com.ralvevan.messenger

import android.app.DownloadManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import stubs.UpdateFeed

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolved through the manifest; the extra makes the screen start inside that section instead
     * of on the main list.
     */
    private fun open(section: String) = screen(SettingsActivity::class.java) { putExtra("section", section) }

    @Test fun backFromEachSectionShowsMainThenBackCloses() {
        for (section in listOf("privacy", "chats", "notifications", "storage", "help")) {
            val activity = open(section)
            // This row appears only on the main list, so its presence tells the main list from a
            // section.
            fun mainShown() = activity.root.withText("Специальные возможности").isNotEmpty()
            assertFalse(section, mainShown())
            activity.onBackPressedDispatcher.onBackPressed()
            // The first back goes from the section to the main list without finishing; only the
            // second back finishes.
            assertEquals(section, listOf(true, false), listOf(mainShown(), activity.isFinishing))
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(section, activity.isFinishing)
        }
    }

    @Test fun whoCanMessageMeIsSavedOnTheServerAndSwitchesBackOnTheSameScreen() {
        server.signIn("alice")
        val privacy = open("privacy")
        privacy.root.tap("Только мои контакты")
        // Waits until the app's cached user reflects the choice, then reads the server's copy
        // separately.
        server.until { Api.user()!!.optString("message_privacy") == "contacts" }
        assertEquals("contacts", JSONObject(Api.request("/users/me")).getString("message_privacy"))
        privacy.root.tap("Все пользователи")
        server.until { Api.user()!!.optString("message_privacy") == "everyone" }
        // Exactly one radio stays checked after switching back, so the choices replace each other.
        assertEquals(listOf("everyone", 1), listOf(JSONObject(Api.request("/users/me")).getString("message_privacy"), privacy.root.all<RadioButton>().count { it.isChecked }))
    }

    @Test fun e2eeSwitchRegistersAndWithdrawsTheDeviceKeyAndAFailureRestoresIt() {
        server.signIn("alice")
        // A direct chat gives an endpoint whose bundles list the device keys that are currently
        // registered.
        val chat = server.stub.directChat(server.stub.userId("alice")!!, server.stub.userId("bob")!!)
        fun keys() = JSONObject(Api.request("/chats/$chat/e2ee/bundles")).getJSONArray("devices").length()
        val activity = open("privacy")
        val switch = activity.root.all<MaterialSwitch>().single()
        // The switch is disabled while its request runs, so waiting for it to be enabled again
        // waits for the round trip.
        fun flip() { switch.performClick(); server.until { switch.isEnabled } }
        flip()
        assertEquals(listOf(true, 1, 1), listOf(switch.isChecked, keys(), activity.root.withText("Ключ этого устройства зарегистрирован").size))
        flip()
        assertEquals(listOf(false, 0, false), listOf(switch.isChecked, keys(), AppSettings.e2eeEnabled(activity)))
        // With the API base on a path the stub does not serve, the next registration fails; the
        // switch must fall back to off and show the error as a toast.
        System.setProperty("ralvevan.api.base", server.stub.base + "/gone")
        flip()
        assertEquals(listOf(false, "Не найдено: POST /gone/devices"), listOf(switch.isChecked, ShadowToast.getTextOfLatestToast()))
    }

    @Test fun appearanceIsStoredAndAppliedToTheChatScreen() {
        val activity = open("chats")
        activity.root.tap("Океан")
        // The first two SeekBars in layout order: brightness, then blur.
        val (brightness, blur) = activity.root.all<SeekBar>()
        brightness.progress = 40; blur.progress = 12
        server.signIn("alice")
        val chat = Api.request("/chats/direct", "POST", JSONObject().put("user_id", server.stub.userId("bob")))
        val wallpaper = screen(ChatActivity::class.java) { putExtra("chat", chat) }.root.findViewWithTag<ImageView>("ocean")
        // The view stacked over the wallpaper, child 1 of its parent, takes the brightness
        // setting: 40 gives alpha 0.6.
        assertEquals(0.6f, (wallpaper.parent as ViewGroup).getChildAt(1).alpha, 0.001f)
        // Last: the theme recreates the screen (not run here: Robolectric cannot nest AppCompat's and the screen's recreate).
        activity.root.tap("Тёмная")
        assertEquals(listOf("dark", 12), listOf(AppSettings.theme(app), AppSettings.blur(app)))
        // Night mode is process-wide, so the next line resets it for later tests.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun notificationPreviewIsStoredAndSentWithTheDeviceToken() {
        server.signIn("alice")
        // One tap turns the preview off, as the false values below expect.
        open("notifications").root.tap("Показывать текст сообщения")
        val sent = mutableListOf<RecordedRequest>()
        // Each pass drains everything the stub has recorded and keeps only device registrations; a
        // zero-timeout takeRequest returns null when nothing is left, which ends the sequence.
        server.until { sent += generateSequence { server.stub.server.takeRequest(0, TimeUnit.SECONDS) }.filter { it.path == StubServer.PREFIX + "/devices" }; sent.isNotEmpty() }
        // single() requires exactly one registration; clone() reads the body without consuming the
        // recorded buffer.
        val device = JSONObject(sent.single().body.clone().readUtf8())
        assertEquals(listOf(false, false, true), listOf(AppSettings.notificationPreview(app), device.getBoolean("notifications_preview"), device.getString("fcm_token").isNotBlank()))
    }

    @Test fun clearingTheMediaCacheEmptiesItAndShowsTheNewSize() {
        // 1 shl 20 = 1,048,576 bytes, which the screen shows as 1.0 МБ.
        val cached = File(app.cacheDir, "messenger-media").apply { mkdirs() }.resolve("m1").apply { writeBytes(ByteArray(1 shl 20)) }
        val activity = open("storage")
        // The size is shown together with the cache cap of 1536 МБ.
        assertEquals(1, activity.root.withText("1.0 МБ из 1536 МБ").size)
        activity.root.tap("Офлайн-кэш")
        assertEquals(listOf("Кэш очищен", false, 1), listOf(ShadowToast.getTextOfLatestToast(), cached.exists(), activity.root.withText("0.0 МБ из 1536 МБ").size))
    }

    @Test fun deleteAccountRefusesAWrongPasswordThenSignsOutToLogin() {
        server.signIn("alice")
        val activity = open("privacy")
        activity.root.tap("Удалить аккаунт")
        shadowOf(Looper.getMainLooper()).idle() // the dialog wires its button when shown
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's fields in layout order: the password first, then the confirmation word.
        val (password, word) = dialog.window!!.decorView.all<EditText>()
        word.setText("удалить"); password.setText("not-my-password")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        server.until { ShadowToast.showedToast("Неверный пароль") }
        // A wrong password keeps the dialog open for another try.
        assertTrue(dialog.isShowing)
        password.setText("alice-secret-1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A null access token means the app has signed out.
        server.until { Api.accessToken() == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The server no longer knows alice, so the account was deleted and not just signed out.
        assertEquals(null, server.stub.userId("alice"))
    }

    @Test fun manualUpdateCheckDownloadsAndInstallDownloadedOpensTheInstaller() {
        // The update feed lives outside the API prefix, so the prefix is stripped from the stub's
        // base.
        System.setProperty("ralvevan.update.url", server.stub.base.removeSuffix(StubServer.PREFIX) + "/updates/update.json")
        val apk = byteArrayOf(7, 7, 7)
        UpdateFeed.publish(93, apk, "Новые темы")
        val activity = open("storage")
        activity.root.tap("Проверить и скачать обновление")
        server.until { shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount == 1 }
        val file = UpdateManager.apkFile(activity, JSONObject().put("version_code", 93)).apply { writeBytes(apk) } // what DownloadManager writes; the APK is signed by the app's own certificate
        val packages = shadowOf(activity.packageManager)
        val signer = arrayOf(Signature("0a0b"))
        // The installed app and the archive get the same signature, so the signer check sees a
        // match.
        packages.getInternalMutablePackageInfo(activity.packageName).signatures = signer
        packages.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = activity.packageName; signatures = signer })
        // Allows the app to request installs, so that permission does not stop the installer from
        // opening.
        packages.setCanRequestPackageInstalls(true)
        activity.root.tap("Установить загруженное обновление")
        server.until { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent carries the APK MIME type, which marks it as the installer request.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        // Cleared so later tests use the default update URL.
        System.clearProperty("ralvevan.update.url")
    }
}
