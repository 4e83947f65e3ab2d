/*
 * Tests the profile, group-info, profile-editor and avatar-viewer screens against the stub server.
 * Each test signs in, opens a screen through `screen` or Robolectric, and drives it by label and
 * by dialog. Results travel between screens through the shadows' receiveResult calls. The server's
 * JSON is then read back through Api. Tests that pick an avatar feed two results in order: first
 * the picked image, then the cropped file.
 */
package com.ralvevan.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    @get:Rule val server = StubServerRule()
    private val bob by lazy { server.stub.userId("bob")!! }

    /**
     * Assumes the newest dialog is an AlertDialog; any other kind makes the cast throw.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

    @Test fun profileRefreshesFromTheServerAndAddsRenamesAndRemovesTheContact() {
        server.signIn("alice")
        // The passed user carries an out-of-date display name. The check below shows that the
        // screen replaces it with the server's data.
        val profile = screen(ProfileActivity::class.java) { putExtra("user", JSONObject().put("id", bob).put("display_name", "Старое имя").toString()) }
        server.shows(profile, "@bob")
        assertEquals(0, profile.root.withText("Старое имя").size)
        profile.root.tap("Добавить в контакты")
        server.shows(profile, "Изменить имя контакта")
        profile.root.tap("Изменить имя контакта")
        val alias = ShadowDialog.getLatestDialog().window!!.decorView.all<EditText>().single()
        // A contact that has just been added has no alias yet, so the rename field starts empty.
        assertEquals("", alias.text.toString())
        alias.setText("Бобби"); positive().performClick()
        server.shows(profile, "Бобби")
        assertEquals("Бобби", JSONArray(Api.request("/contacts")).getJSONObject(0).getString("local_name"))
        profile.root.tap("Удалить из контактов")
        server.shows(profile, "Добавить в контакты")
        assertEquals(0, JSONArray(Api.request("/contacts")).length())
    }

    @Test fun soundMutesTheChatForAnHourForeverAndUnmutes() {
        server.signIn("alice")
        val chat = server.stub.directChat(server.stub.userId("alice")!!, bob)
        val profile = screen(ProfileActivity::class.java) { putExtra("user_id", bob); putExtra("chat_id", chat) }
        server.shows(profile, "Звук")
        // The three mute choices run in order. Each one waits for one more toast than before, so
        // the server has answered before the chat is read.
        val states = listOf("Выключить на 1 час", "Выключить навсегда", "Включить звук").map { choice ->
            val toasts = ShadowToast.shownToastCount()
            profile.root.tap("Звук"); lastDialog().tap(choice)
            server.until { ShadowToast.shownToastCount() > toasts }
            // Records whether the chat is muted and whether `muted_until` is null. Only the
            // one-hour choice sets an end time.
            JSONObject(Api.request("/chats/$chat")).let { listOf(it.getBoolean("muted"), it.isNull("muted_until")) }
        }
        assertEquals(listOf(listOf(true, false), listOf(true, true), listOf(false, true)), states)
    }

    @Test fun sharedMediaTabsListMediaFilesLinksAndAudio() {
        server.signIn("alice")
        val chat = server.stub.directChat(server.stub.userId("alice")!!, bob)
        seedMedia(chat)
        val profile = screen(ProfileActivity::class.java) { putExtra("user_id", bob); putExtra("chat_id", chat) }
        // The grid holding a single child is the sign that the seeded photo has loaded in the
        // media tab.
        server.until { profile.root.all<GridLayout>().any { it.childCount == 1 } }
        // Each tab must list the matching seeded row once it is selected.
        for ((tab, row) in listOf("Файлы" to "📎  plan.pdf", "Ссылки" to "см. https://example.org/x", "Аудио" to "🎤  Голосовое сообщение")) {
            profile.root.tap(tab)
            server.shows(profile, row)
        }
    }

    @Test fun profileSharesTheContactLinkAndOpensTheChatAndACall() {
        server.signIn("alice")
        val profile = screen(ProfileActivity::class.java) { putExtra("user_id", bob) }
        server.shows(profile, "Поделиться контактом")
        profile.root.tap("Поделиться контактом")
        // The share goes through a chooser. The inner Intent's text must end with the contact path
        // for bob.
        val shared = shadowOf(profile).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(true, shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/contact/bob"))
        // Taps a label, waits for the screen to start something, then pops that Intent so the next
        // call sees a fresh one.
        fun started(label: String): Intent { profile.root.tap(label); server.until { shadowOf(profile).peekNextStartedActivity() != null }; return shadowOf(profile).nextStartedActivity }
        val chat = JSONObject(started("Чат").getStringExtra("chat")!!)
        val call = started("Звонок")
        // `true` is the default for `video`, so reading false shows that the call button
        // explicitly asks for an audio call.
        assertEquals(listOf(bob, CallActivity::class.java.name, chat.getString("id"), bob, false),
            listOf(chat.getString("peer_id"), call.component!!.className, call.getStringExtra("chat_id"), call.getStringExtra("target_id"), call.getBooleanExtra("video", true)))
    }

    @Test fun groupShowsPresenceAndItsCreatorAddsAndRemovesMembersAndSetsTheAvatar() {
        server.stub.addUser("carol", "carol-secret-3", "Carol")
        // Bob's own Realtime connection is what makes him show as online to Alice in the group
        // screen.
        server.signIn("bob"); Realtime.connect(); server.until { Realtime.connectionState == "online" }
        server.signIn("alice")
        val chat = Api.request("/chats/group", "POST", JSONObject().put("title", "Семья").put("member_ids", JSONArray().put(bob)))
        val id = JSONObject(chat).getString("id")
        postTo(id, JSONObject().put("text", "https://example.org/family"))
        val group = screen(GroupInfoActivity::class.java) { putExtra("chat", chat) }
        server.shows(group, "2 участников")
        // Alice is the only creator and Bob the only online member.
        assertEquals(listOf(1, 1), listOf(group.root.withText("создатель").size, group.root.withText("в сети").size))
        group.root.tap("Добавить")
        // The add-member dialog loads its list from the server, so the test waits until Carol
        // appears in it.
        server.until { ShadowDialog.getLatestDialog()?.window?.decorView?.withText("Carol")?.isNotEmpty() == true }
        lastDialog().tap("Carol")
        server.shows(group, "3 участников")
        group.root.tap("Bob", long = true); lastDialog().tap("Удалить из группы")
        server.shows(group, "2 участников")
        // Carol's add and Bob's removal show up in the server's member list in this order.
        assertEquals(listOf("Alice", "Carol"), JSONArray(Api.request("/chats/$id/members")).let { a -> List(a.length()) { a.getJSONObject(it).getString("display_name") } })
        group.root.tap("Ссылки")
        server.shows(group, "https://example.org/family")
        // Tapping the avatar starts a picker for a result. The first result is the picked image,
        // and the second is the cropped file from the crop step that follows.
        group.root.all<AvatarView>().first().performClick()
        val results = shadowOf(group)
        results.receiveResult(results.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        val cropped = File(group.cacheDir, "crop.jpg").apply { writeBytes(byteArrayOf(9, 9)) }
        results.receiveResult(results.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cropped)))
        // The group counts as updated once the server reports a non-null `avatar_url`.
        server.until { !JSONObject(Api.request("/chats/$id")).isNull("avatar_url") }
    }

    @Test fun editedProfileIsSavedAndGoesBackToTheProfile() {
        server.signIn("alice")
        val profile = screen(ProfileActivity::class.java) { putExtra("user", Api.user().toString()) }
        profile.root.tap("Изменить профиль")
        val request = shadowOf(profile).nextStartedActivityForResult
        // The editor is built from the very Intent that the profile started for a result, so it
        // gets the same extras.
        val editor = Robolectric.buildActivity(EditProfileActivity::class.java, request.intent).setup().get()
        // The editor's EditTexts are read by position: the first, third and fourth are the name,
        // status and bio. The second is left alone.
        val (name, _, status, bio) = editor.root.all<EditText>()
        name.setText("Алиса"); status.setText("На работе"); bio.setText("Люблю чай"); editor.root.tap("🚀")
        editor.root.tap("✓")
        server.until { editor.isFinishing }
        // The editor's result code and Intent are passed back to the profile. The title only
        // changes through that result.
        shadowOf(profile).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertEquals(1, profile.root.withText("Алиса 🚀").size)
        val me = JSONObject(Api.request("/users/me"))
        // All four fields the editor sets have to reach the server.
        assertEquals(listOf("Алиса", "🚀", "На работе", "Люблю чай"), listOf("display_name", "status_emoji", "status_text", "bio").map(me::getString))
    }

    @Test fun avatarFromTheEditorIsUploaded() {
        server.signIn("alice")
        val edit = screen(EditProfileActivity::class.java)
        edit.root.all<AvatarView>().single().performClick()
        val results = shadowOf(edit)
        results.receiveResult(results.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        // The second start-for-result after the pick must be the crop screen.
        val crop = results.nextStartedActivityForResult.intent
        assertEquals(AvatarEditorActivity::class.java.name, crop.component!!.className)
        val jpeg = File(edit.cacheDir, "avatar-crop.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The crop result is a FileProvider URI under the app's authority, which the editor then
        // uploads.
        results.receiveResult(crop, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(edit, "com.ralvevan.messenger.files", jpeg)))
        server.until { ShadowToast.showedToast("Фото обновлено") }
        assertEquals(1, JSONObject(Api.request("/users/me")).getJSONArray("avatars").length())
    }

    // The new avatar's file cannot be decoded, so it never loads; the old photo must not stay in its place.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun aNewAvatarThatDoesNotLoadLeavesNoOldPhotoShown() {
        server.signIn("alice")
        // A real 40×40 JPEG is uploaded and stored through Api.updateUser, so the editor opens
        // with a photo that loads.
        uploadFile("/users/me/avatar", "a.jpg", ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        Api.updateUser(JSONObject(Api.request("/users/me")))
        val edit = screen(EditProfileActivity::class.java)
        val avatar = edit.root.all<AvatarView>().single()
        val photo = avatar.all<ImageView>().single()
        server.until { photo.isShown }
        avatar.performClick()
        val results = shadowOf(edit)
        results.receiveResult(results.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))
        // Three bytes are not a JPEG, so the new avatar uploads but can never be decoded.
        val jpeg = File(edit.cacheDir, "avatar-crop.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        results.receiveResult(results.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(edit, "com.ralvevan.messenger.files", jpeg)))
        server.until { ShadowToast.showedToast("Фото обновлено") }
        server.until { !photo.isShown }
    }

    // Deleting the first avatar, then swiping to the second before the server answers.
    @Test fun theViewerDropsTheDeletedAvatarNotTheOneSwipedTo() {
        server.signIn("alice")
        // Two avatars are uploaded; their one-byte contents differ, 0 and 1.
        repeat(2) { uploadFile("/users/me/avatar", "a.jpg", byteArrayOf(it.toByte())) }
        val avatars = JSONObject(Api.request("/users/me")).getJSONArray("avatars").toString()
        val viewer = screen(AvatarViewerActivity::class.java) { putExtra("avatars", avatars); putExtra("own", true) }
        // The main looper is idled after the menu tap so the confirmation dialog is showing before
        // its positive button is pressed.
        fun delete() { viewer.root.tap("⋮"); shadowOf(Looper.getMainLooper()).idle(); positive().performClick() }
        delete()
        viewer.root.all<ViewPager2>().single().setCurrentItem(1, false)
        // The swipe goes to the second page before the first delete's response arrives. The
        // counter must then drop to one item.
        server.shows(viewer, "1 из 1")
        delete()
        // Deleting the last avatar closes the viewer.
        server.until { viewer.isFinishing }
        assertEquals(0, JSONObject(Api.request("/users/me")).getJSONArray("avatars").length())
    }

    @Test fun deletingTheShownAvatarInTheViewerRedrawsTheProfile() {
        server.signIn("alice")
        repeat(2) { uploadFile("/users/me/avatar", "a.jpg", byteArrayOf(it.toByte())) }
        // The fetched user is stored through Api and also passed to the profile, so both begin
        // with two avatars.
        val me = JSONObject(Api.request("/users/me")).also(Api::updateUser)
        val profile = screen(ProfileActivity::class.java) { putExtra("user", me.toString()) }
        val avatar = profile.root.all<AvatarView>().single()
        // The avatar view's tag holds the URL it shows.
        assertEquals(me.getString("avatar_url"), avatar.tag)
        avatar.performClick()
        val request = shadowOf(profile).nextStartedActivityForResult
        // The viewer starts from the profile's own request Intent, so its result can go back to
        // that request.
        val viewer = launch<AvatarViewerActivity>(request.intent)
        assertEquals(1, viewer.root.withText("1 из 2").size)
        viewer.root.tap("⋮"); shadowOf(Looper.getMainLooper()).idle(); positive().performClick()
        server.shows(viewer, "1 из 1")
        shadowOf(profile).receiveResult(request.intent, shadowOf(viewer).resultCode, shadowOf(viewer).resultIntent)
        // The first avatar is the one deleted, so the one left is the one at index 1. The server
        // and the profile's avatar view must both point to it.
        val left = me.getJSONArray("avatars").getJSONObject(1).getString("url")
        assertEquals(listOf(left, left), listOf(JSONObject(Api.request("/users/me")).getString("avatar_url"), profile.root.all<AvatarView>().single().tag))
    }
}
