package com.ralvevan.messenger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceAndVideoNoteTest.Microphone::class])
class VoiceAndVideoNoteTest {
    /** The microphone's part: a stopped MediaRecorder leaves [sound] in its output file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(sound) }
        companion object { val sound = ByteArray(3000) { it.toByte() } }
    }

    @get:Rule val server = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var chatId: String

    @Before fun chat() {
        chatId = server.stub.directChat(server.stub.userId("alice")!!, server.stub.userId("bob")!!)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The phone's player: every clip lasts 4 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    }

    private fun open(): ChatActivity {
        server.signIn("alice")
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("chat", Api.request("/chats/$chatId"))).setup().get()
    }

    /** The composer's mic/send button and the video-note button before it. */
    private fun composerButtons(chat: ChatActivity) = (chat.window.decorView.all<EditText>().first { it.hint == "Сообщение" }.parent as ViewGroup)
        .let { it.getChildAt(it.childCount - 1) to it.getChildAt(it.childCount - 2) }

    /** The trimmer the chat opened: [button] is tapped there and its result goes back to the chat. */
    private fun compose(chat: ChatActivity, button: String) {
        val started = shadowOf(chat).nextStartedActivityForResult.intent
        val composer = Robolectric.buildActivity(MediaComposerActivity::class.java, started).setup().get()
        composer.text(button).performClick()
        server.until { composer.isFinishing }
        shadowOf(chat).receiveResult(started, shadowOf(composer).resultCode, shadowOf(composer).resultIntent)
    }

    /** The chat shows the sent [kind], and it is the one message bob gets, with its attachment of [size] bytes. */
    private fun bobGets(chat: ChatActivity, kind: String, size: Int) {
        server.until { chat.adapter.snapshot().any { it.optString("kind") == kind && !it.optBoolean("pending") } }
        server.signIn("bob")
        val seen = JSONArray(Api.request("/chats/$chatId/messages")).also { assertEquals(1, it.length()) }.getJSONObject(0)
        assertEquals(kind, seen.getString("kind"))
        assertEquals(size, seen.getJSONArray("attachments").getJSONObject(0).getInt("size_bytes"))
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun cancelledVoiceSendsNothingAndARecordedOneReachesBob() {
        val chat = open()
        val (mic) = composerButtons(chat)
        mic.performClick(); mic.performClick(); compose(chat, "Отмена")
        mic.performClick(); mic.performClick(); compose(chat, "Отправить")
        bobGets(chat, "audio", Microphone.sound.size)
    }

    @Test fun videoNoteTappedOrHeldGoesThroughTheComposerAndReachesBob() {
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(5000) { 7 }) }
        System.setProperty("ralvevan.camera.video", clip.path)
        val chat = open()
        val (_, noteButton) = composerButtons(chat)
        // A tap opens the recorder screen; the note it returns goes to the trimmer.
        noteButton.performClick()
        val recorder = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(VideoNoteActivity::class.java.name, recorder.component!!.className)
        shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        assertEquals("video_note", shadowOf(chat).nextStartedActivityForResult.intent.getStringExtra("kind"))
        // Holding records in place until the finger lifts.
        noteButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(1000)
        noteButton.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
        compose(chat, "Отправить")
        bobGets(chat, "video_note", clip.length().toInt())
    }

    private fun sendAsBob(kind: String) {
        server.signIn("bob")
        val file = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", kind, ByteArray(2000).toRequestBody()).build()
        val id = Api.client.newCall(Request.Builder().url("${Api.BASE}/attachments").header("Authorization", "Bearer ${Api.accessToken()}").post(file).build()).execute().body!!.string()
        Api.request("/chats/$chatId/messages", "POST", JSONObject().put("kind", kind).put("attachment_ids", JSONArray().put(JSONObject(id).getString("id"))))
    }

    @Test fun receivedVoiceAndVideoNotePlayAndThePlayingNoteFloatsWhenScrolledAway() {
        sendAsBob("audio"); sendAsBob("video_note")
        repeat(15) { server.stub.postMessage(chatId, server.stub.userId("bob")!!, "сообщение $it") }
        val chat = open()
        server.until { chat.adapter.itemCount == 17 }
        val recycler = chat.window.decorView.all<RecyclerView>().single()
        recycler.scrollToPosition(0); idle(100)
        // The voice message: downloaded, then a tap plays it.
        val voice = recycler.all<AudioMessageView>().single { it.isShown }
        val (play, time) = voice.all<TextView>()
        server.until { time.text == "0:00 / 0:04" }
        play.performClick()
        assertEquals("❚❚", play.text)
        // The video note: the screen gives it a surface; a tap expands it and plays it with its ring.
        val note = recycler.all<LoopingVideoView>().single { it.isShown }
        note.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 180, 180)
        val frame = note.parent as View
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        server.until { note.isPlaying }
        assertTrue(frame.all<VideoProgressRingView>().single().isShown)
        // Scrolled out of view, the note goes on in a floating circle; a tap on it collapses the note.
        recycler.scrollBy(0, 5000); idle(100)
        val floating = chat.window.decorView.all<LoopingVideoView>().single { it.isShown }.parent as View
        assertTrue(generateSequence(floating) { it.parent as? View }.none { it is RecyclerView })
        floating.performClick(); idle()
        assertTrue(chat.window.decorView.all<LoopingVideoView>().none { it.isShown })
        assertEquals(-1, chat.adapter.expandedVideoPosition())
    }

    @Test fun voiceTappedWhileItsPlayerPreparesPlaysOnceReady() {
        // This phone's player takes a second to prepare and fails a call made in the wrong state, as a real one does.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 1000) }
        var created = false
        ShadowMediaPlayer.setCreateListener { _, player -> created = true; player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        sendAsBob("audio")
        val chat = open()
        server.until { created }
        // The file is in and its player is preparing when the tap comes.
        val play = chat.window.decorView.all<AudioMessageView>().single { it.isShown }.all<TextView>().first()
        play.performClick()
        idle(1000)
        assertEquals("❚❚", play.text)
    }
}
