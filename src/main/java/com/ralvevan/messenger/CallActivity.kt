/*
 * Runs one voice or video call: it builds the call screen, exchanges SDP offers, answers and ICE
 * candidates with the other side as Realtime events tagged with the call id, and drives a WebRTC
 * PeerConnection with local audio and, for video calls, the camera. The caller goes onCreate,
 * requestPermissionsAndStart, initializeCall (which fetches ICE servers from Api), createPeer and
 * then createOffer, which resends the offer every 1.6 s until a call.answer arrives and setRemote
 * applies it. The callee rings until accepted; the same setup then ends in answerOffer on the
 * stored offerEvent. Flags such as accepted, initializing, ended and remoteDescriptionReady keep
 * these steps in order across the UI thread and WebRTC callback threads. finishCall and onDestroy
 * end the call, release every WebRTC object and restore the audio mode.
 */
package com.ralvevan.messenger

import android.Manifest
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class CallActivity : AppCompatActivity() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still holds this activity's id,
         * so an older CallActivity being destroyed does not clear the id of a newer one. It is
         * volatile, so reads from other threads see the latest write.
         */
        @Volatile var activeCallId: String? = null
    }
    /**
     * Because the value is lazy, a missing call_id yields one random UUID that is kept for the
     * whole activity. Every signal, activeCallId and the notification id in stopRinging all use
     * that same value.
     */
    private val callId by lazy { intent.getStringExtra("call_id") ?: UUID.randomUUID().toString() }
    private val chatId by lazy { intent.getStringExtra("chat_id").orEmpty() }
    private val incoming by lazy { intent.getBooleanExtra("incoming", false) }
    private val videoEnabled by lazy { intent.getBooleanExtra("video", false) }
    /**
     * Filled in onCreate from caller_id for incoming calls and from target_id for outgoing ones,
     * and left empty when absent. sendSignal sends it as target_user_id with every event.
     */
    private var targetId = ""
    private var targetName = ""
    private lateinit var remoteView: SurfaceViewRenderer
    private lateinit var localView: SurfaceViewRenderer
    private lateinit var status: TextView
    private var factory: PeerConnectionFactory? = null
    private var egl: EglBase? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private val pendingIce = mutableListOf<IceCandidate>()
    /**
     * True only after a remote description was set successfully. It is reset before a new offer is
     * applied and before an ICE restart, so incoming candidates are queued again during those
     * windows.
     */
    private var remoteDescriptionReady = false
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var proximitySensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    private var proximityListening = false
    /**
     * The latest offer payload, taken from the intent's offer extra or from a call.offer event. It
     * is kept until the call is accepted and a peer exists to answer it.
     */
    private var offerEvent: JSONObject? = null
    private var lastOffer: SessionDescription? = null
    /**
     * While lastOffer is non-null, this runnable resends it with notify=false and schedules itself
     * again. For example, an offer set at t=0 is resent at 1.6 s, 3.2 s and so on. A call.answer
     * clears lastOffer and removes the callback, which ends the loop.
     */
    private val offerRetry = object : Runnable { override fun run() { lastOffer?.let { sendSdp("call.offer", it, notify = false); main.postDelayed(this, 1_600) } } }
    private var accepted = false
    /**
     * Blocks a second ICE-server fetch while one is in flight. Both the success and the failure
     * paths reset it on the UI thread.
     */
    private var initializing = false
    /**
     * Once true, finishCall, initializeCall, createPeer, enterCallPip and the ICE-restart timer
     * all do nothing, and onDestroy sends no further call.end.
     */
    private var ended = false
    private var speakerOn = false
    private var muted = false
    private var cameraOff = false
    private var frontCamera = true
    /**
     * Set only after both renderers are initialised in createPeer, so onDestroy releases them only
     * when init has run.
     */
    private var rtcReady = false
    private var videoCaptureStarted = false
    private var peer: PeerConnection? = null
    private lateinit var controls: LinearLayout
    private lateinit var callInfo: View

    /**
     * If every requested permission is granted, setup continues with initializeCall. Any denial
     * shows a toast and finishes the activity without signalling the other side.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) initializeCall() else { Toast.makeText(this, "Для звонка нужны камера и микрофон", Toast.LENGTH_LONG).show(); finish() }
    }

    /**
     * This Realtime listener filters on call_id before switching to the UI thread, so events for
     * other calls are ignored. A missing data object is treated as empty.
     */
    private val signal: (JSONObject) -> Unit = { event ->
        val data = event.optJSONObject("data") ?: JSONObject()
        if (data.optString("call_id") == callId) runOnUiThread {
            when (event.optString("event")) {
                "call.ice" -> {
                    // optInt falls back to 0 when sdp_mline_index is absent.
                    val candidate = IceCandidate(data.optString("sdp_mid"), data.optInt("sdp_mline_index"), data.optString("candidate"))
                    // A candidate can arrive before the remote description is set. Such candidates
                    // wait in pendingIce, and drainIce adds them once setRemoteDescription
                    // succeeds. drainIce runs on the signalling thread, so both use the list under its
                    // lock, and neither holds it while adding to the peer.
                    val queued = synchronized(pendingIce) { (peer == null || !remoteDescriptionReady) && pendingIce.add(candidate) }
                    if (!queued) peer?.addIceCandidate(candidate)
                }
                "call.offer" -> { offerEvent = data; if (accepted) { if (peer == null) requestPermissionsAndStart() else answerOffer(data) } }
                "call.answer" -> if (!incoming) { main.removeCallbacks(offerRetry); lastOffer = null; setRemote(data) }
                "call.reject" -> { status.text = "Вызов отклонён"; main.postDelayed({ finishCall(notify = false) }, 350) }
                "call.end" -> { status.text = "Звонок завершён"; main.postDelayed({ finishCall(notify = false) }, 250) }
            }
        }
    }

    /**
     * WebRTC calls these methods on its own thread, so any view changes go through runOnUiThread.
     */
    private val observer = object : PeerConnection.Observer {
        // Each local candidate is sent at once as call.ice, using the same three fields that the
        // signal handler reads back.
        override fun onIceCandidate(candidate: IceCandidate) = sendSignal("call.ice", JSONObject().put("candidate", candidate.sdp).put("sdp_mid", candidate.sdpMid).put("sdp_mline_index", candidate.sdpMLineIndex))
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = runOnUiThread {
            status.text = when (state) { PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> "Соединено"; PeerConnection.IceConnectionState.FAILED -> "Переподключение…"; PeerConnection.IceConnectionState.DISCONNECTED -> "Восстанавливаю связь…"; else -> status.text }
            if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) Realtime.dropCall(callId)
            // Only the caller recovers. 1.2 s after a FAILED or DISCONNECTED state, if the call is
            // still live, it marks the remote description unready so candidates queue, restarts
            // ICE and sends a new offer. The callee sees a changed SDP and answers again. Each
            // such state change schedules one attempt.
            if (!incoming && !ended && (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED)) main.postDelayed({
                if (!ended) {
                    remoteDescriptionReady = false
                    peer?.restartIce()
                    createOffer()
                }
            }, 1_200)
        }
        // Remote video is attached to remoteView from both stream-based and track-based callbacks.
        override fun onAddStream(stream: MediaStream?) { stream?.audioTracks?.firstOrNull()?.setEnabled(true); stream?.videoTracks?.firstOrNull()?.addSink(remoteView) }
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) { (receiver?.track() as? VideoTrack)?.addSink(remoteView) }
        override fun onDataChannel(channel: DataChannel?) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
    }
    /**
     * Holds the SDP text of the last offer applied. lastAnswer stays null until the matching
     * setLocalDescription succeeds, so a repeated offer that arrives in that window gets no
     * resend.
     */
    private var answeredOfferDescription: String? = null
    private var lastAnswer: SessionDescription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so activeCallId holds this call while the screen is being
        // built.
        activeCallId = callId
        telegramWindow()
        targetId = if (incoming) intent.getStringExtra("caller_id").orEmpty() else intent.getStringExtra("target_id").orEmpty()
        targetName = intent.getStringExtra("target_name") ?: intent.getStringExtra("caller_name") ?: "Пользователь"
        // JSONObject throws on a malformed offer extra, and that exception is not caught here.
        intent.getStringExtra("offer")?.let { offerEvent = JSONObject(it) }
        val root = FrameLayout(this).apply { setBackgroundColor(0xff101820.toInt()) }
        remoteView = SurfaceViewRenderer(this)
        root.addView(remoteView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        callInfo = vertical().apply {
            gravity = Gravity.CENTER
            setBackgroundColor(Color.TRANSPARENT)
            if (!videoEnabled) addView(AvatarView(this@CallActivity).apply { bind(targetName, null) }, LinearLayout.LayoutParams(dp(118), dp(118)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            addView(TextView(this@CallActivity).apply { text = targetName; textSize = if (videoEnabled) 21f else 27f; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setPadding(0, if (videoEnabled) dp(7) else dp(18), 0, dp(7)) })
            status = TextView(this@CallActivity).apply { text = if (incoming) { if (videoEnabled) "Входящий видеозвонок" else "Входящий звонок" } else "Вызов…"; textSize = 17f; gravity = Gravity.CENTER; setTextColor(0xffc7d5df.toInt()); addView(this) }
        }
        // For video calls the name and status sit at the top, below the status-bar inset. For
        // audio calls they are centred over the avatar.
        val infoParams = if (videoEnabled) FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = topSystemInset() + dp(16) } else
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
        root.addView(callInfo, infoParams)
        // Media-overlay Z order keeps the small local preview surface drawn above the full-screen
        // remote surface. The preview stays hidden until prepareLocalVideo shows it.
        localView = SurfaceViewRenderer(this).apply { setMirror(true); visibility = View.GONE; setZOrderMediaOverlay(true) }
        root.addView(localView, FrameLayout.LayoutParams(dp(110), dp(155), Gravity.TOP or Gravity.END).apply { topMargin = dp(72); rightMargin = dp(16) })
        controls = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), dp(28) + bottomSystemInset()) }
        root.addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        // The loudspeaker is the default for video calls and the earpiece for audio calls. There
        // is no speaker button for video calls, so this value stays fixed for them.
        speakerOn = videoEnabled
        buildControls()
        // Auto-enter picture-in-picture stays off until createPeer turns it on, so an unanswered
        // screen does not shrink on its own.
        updatePipParams(false)
        // Back first tries picture-in-picture. If that is refused, an unanswered incoming call is
        // rejected before the activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!enterCallPip()) {
                    if (incoming && !accepted) sendTerminal("call.reject")
                    finishCall(notify = false)
                }
            }
        })
        // The listener is registered before connect is called, and both happen before the call
        // starts.
        Realtime.add(signal); Realtime.connect()
        // The callee only rings here. Setup waits for the accept button, while the caller starts
        // at once.
        if (incoming) startRinging()
        if (!incoming) requestPermissionsAndStart()
    }

    /**
     * The microphone is always requested and the camera only for video. When everything is already
     * granted, the launcher is skipped and initializeCall runs directly.
     */
    private fun requestPermissionsAndStart() {
        val needed = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (videoEnabled) needed.add(Manifest.permission.CAMERA)
        if (needed.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) initializeCall() else permissions.launch(needed.toTypedArray())
    }

    /**
     * Rebuilds every button from the current flags. Each toggle changes its flag and calls this
     * again, so labels, colours and icons follow state. There are two layouts: reject/accept for
     * an unanswered incoming call, and the in-call controls otherwise.
     */
    private fun buildControls() {
        controls.removeAllViews()
        if (incoming && !accepted) {
            controls.addView(roundButton("Отклонить", 0xffe84c4f.toInt(), R.drawable.ic_call) { sendTerminal("call.reject"); finishCall(false) })
            // accepted is set before requestPermissionsAndStart, so createPeer, or a later
            // call.offer, answers the stored offer.
            controls.addView(roundButton("Принять", 0xff4caf65.toInt(), if (videoEnabled) R.drawable.ic_videocall else R.drawable.ic_call) {
                stopRinging()
                accepted = true
                buildControls()
                status.text = "Соединение…"
                requestPermissionsAndStart()
            })
        } else {
            // If the audio track does not exist yet, createPeer applies the muted flag when it
            // creates the track.
            controls.addView(roundButton(if (muted) "Включить" else "Микрофон", if (muted) 0xffe84c4f.toInt() else 0xff324655.toInt(), if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic) { muted = !muted; audioTrack?.setEnabled(!muted); buildControls() })
            if (videoEnabled) {
                // INVISIBLE hides the preview but keeps its place in the layout. prepareLocalVideo
                // applies cameraOff to a track created later.
                controls.addView(roundButton(if (cameraOff) "Включить" else "Камера", if (cameraOff) 0xffe84c4f.toInt() else 0xff324655.toInt(), if (cameraOff) R.drawable.ic_videocall_off else R.drawable.ic_videocall) {
                    cameraOff = !cameraOff
                    videoTrack?.setEnabled(!cameraOff)
                    localView.visibility = if (cameraOff) View.INVISIBLE else View.VISIBLE
                    buildControls()
                })
                controls.addView(roundButton("Сменить", 0xff324655.toInt(), R.drawable.ic_camera_flip) { switchCallCamera() })
            } else controls.addView(roundButton("Динамик", if (speakerOn) Palette.BLUE else 0xff324655.toInt(), R.drawable.ic_speaker) { speakerOn = !speakerOn; applyAudioRoute(); buildControls() })
            // notify=true is the path that sends call.end through sendTerminal.
            controls.addView(roundButton("Завершить", 0xffe84c4f.toInt(), R.drawable.ic_call) { finishCall(notify = true) })
        }
    }

    /**
     * Only the 64 dp icon takes clicks; the label below it does not. Labels are narrower and
     * smaller on video calls.
     */
    private fun roundButton(label: String, color: Int, icon: Int, listener: () -> Unit) = vertical().apply {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.TRANSPARENT)
        addView(ImageView(this@CallActivity).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(Color.WHITE); setPadding(dp(18), dp(18), dp(18), dp(18)); background = rounded(color, 999f); setOnClickListener { listener() } }, LinearLayout.LayoutParams(dp(64), dp(64)))
        addView(TextView(this@CallActivity).apply { text = label; textSize = if (videoEnabled) 11f else 12f; gravity = Gravity.CENTER; setTextColor(Color.WHITE) }, LinearLayout.LayoutParams(dp(if (videoEnabled) 82 else 92), dp(30)))
    }

    /**
     * Fetches the ICE configuration on a background thread and hands it to the UI thread. A
     * network error or a response without ice_servers shows the error message and finishes without
     * signalling.
     */
    private fun initializeCall() {
        if (initializing || peer != null || ended) return
        initializing = true
        thread {
            runCatching {
                val servers = JSONObject(Api.request("/calls/ice")).getJSONArray("ice_servers")
                runOnUiThread {
                    initializing = false
                    // Re-checks ended because the user may have hung up while the request was
                    // running.
                    if (!ended) createPeer(servers)
                }
            }.onFailure { error ->
                runOnUiThread {
                    initializing = false
                    Toast.makeText(this@CallActivity, error.message, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    /**
     * Order matters here. The factory is initialised and EGL is created before the renderers and
     * codec factories that use its context. Tracks are added to the peer before createOffer, so
     * the first offer already includes them.
     */
    private fun createPeer(servers: JSONArray) {
        if (peer != null || ended) return
        updatePipParams(true)
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions())
        egl = EglBase.create()
        remoteView.init(egl!!.eglBaseContext, null); localView.init(egl!!.eglBaseContext, null)
        rtcReady = true
        factory = PeerConnectionFactory.builder().setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true)).setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext)).createPeerConnectionFactory()
        val ice = mutableListOf<PeerConnection.IceServer>()
        repeat(servers.length()) {
            val item = servers.getJSONObject(it)
            // Each server's urls array becomes a list of strings. A missing username or credential
            // becomes the empty string through optString.
            val urls = item.getJSONArray("urls"); ice.add(PeerConnection.IceServer.builder((0 until urls.length()).map(urls::getString)).setUsername(item.optString("username")).setPassword(item.optString("credential")).createIceServer())
        }
        peer = factory!!.createPeerConnection(PeerConnection.RTCConfiguration(ice).apply {
            // A candidate pool of 4 gathers candidates ahead of time. Continual gathering keeps
            // collecting candidates after the initial gathering completes.
            iceCandidatePoolSize = 4
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }, observer)
        audioSource = factory!!.createAudioSource(MediaConstraints())
        audioTrack = factory!!.createAudioTrack("audio", audioSource).also { it.setEnabled(!muted); peer?.addTrack(it) }
        if (videoEnabled) prepareLocalVideo()
        // The caller offers at once. The callee answers only when it has accepted and an offer is
        // stored; otherwise a later call.offer does it.
        if (!incoming) createOffer() else if (accepted) offerEvent?.let(::answerOffer)
        applyAudioRoute()
    }

    /** Направляет звук на громкий или разговорный динамик; без громкой связи у аудиозвонка работает датчик приближения. */
    private fun applyAudioRoute() {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When no available device matches the wanted type, the route is left as it is.
            // Devices before API 31 use the speakerphone flag instead.
            val type = if (speakerOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            audio.availableCommunicationDevices.firstOrNull { it.type == type }?.let(audio::setCommunicationDevice)
        } else audio.isSpeakerphoneOn = speakerOn
        // Called from createPeer and from the speaker button, so proximity handling follows every
        // route change on audio calls.
        if (!videoEnabled) if (speakerOn) stopProximity() else startProximity()
    }

    private fun startRinging() {
        // Uses the user's ringtone, falling back to the system default. Errors are ignored so
        // ringing can never block the call screen.
        runCatching {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, uri)?.also {
                it.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                // Looping is set only on API 28+; older devices play the ringtone once while the
                // vibration repeats.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.isLooping = true
                it.play()
            }
        }
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The pattern waits 0 ms, vibrates 700 ms, pauses 450 ms and vibrates 700 ms. Repeat index
        // 0 loops it until cancel.
        vibrator?.takeIf { it.hasVibrator() }?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 450, 700), 0))
    }

    /**
     * Can be called repeatedly because each handle is nulled after use. It also cancels the
     * notification whose id is callId.hashCode().
     */
    private fun stopRinging() {
        runCatching { ringtone?.stop() }; ringtone = null
        vibrator?.cancel(); vibrator = null
        NotificationManagerCompat.from(this).cancel(callId.hashCode())
    }

    private fun startProximity() {
        // proximityListening makes repeated calls harmless. Nothing happens when the device has no
        // proximity sensor or does not support the screen-off wake lock.
        if (proximityListening) return
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        val power = getSystemService(POWER_SERVICE) as PowerManager
        if (proximitySensor != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // The wake lock is only created here. proximityListener acquires and releases it as
            // the sensor reading changes.
            proximityWakeLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "RalvevanMessenger:CallProximity")
            proximityListening = sensorManager?.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL) == true
        }
    }

    private fun stopProximity() {
        // Also releases a wake lock that is still held, so the screen comes back on when switching
        // to speaker or leaving.
        if (proximityListening) sensorManager?.unregisterListener(proximityListener)
        proximityListening = false
        proximityWakeLock?.takeIf { it.isHeld }?.release(); proximityWakeLock = null
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Near means the first value is below the sensor's maximum range. For example, with a
            // 5 cm maximum a reading of 0 is near and a reading of 5 is far. An event with no
            // values counts as far.
            val near = event.values.firstOrNull()?.let { it < event.sensor.maximumRange } == true
            proximityWakeLock?.let {
                if (near && !it.isHeld) it.acquire()
                if (!near && it.isHeld) it.release()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Prefers a front camera, then any camera. With none it returns early, leaving capturer null,
     * so startLocalVideoCapture does nothing. The track is created and added to the peer, but
     * capture is not started yet.
     */
    private fun prepareLocalVideo() {
        localView.visibility = if (cameraOff) View.INVISIBLE else View.VISIBLE
        val enumerator = Camera2Enumerator(this)
        val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        capturer = enumerator.createCapturer(camera, null)
        textureHelper = SurfaceTextureHelper.create("CallCamera", egl!!.eglBaseContext)
        videoSource = factory!!.createVideoSource(false)
        capturer!!.initialize(textureHelper, this, videoSource!!.capturerObserver)
        videoTrack = factory!!.createVideoTrack("video", videoSource).also { it.setEnabled(!cameraOff); it.addSink(localView); peer?.addTrack(it) }
    }

    /** Камеру запускаем только после установки локального SDP. */
    private fun startLocalVideoCapture() {
        // Returns early once capture is running. While startCapture throws, it retries every
        // second, and the retries stop when onDestroy clears the handler.
        if (!videoEnabled || videoCaptureStarted || capturer == null) return
        runCatching {
            capturer!!.startCapture(640, 480, 24)
            videoCaptureStarted = true
        }.onFailure {
            Toast.makeText(this, "Камера подключится повторно через секунду", Toast.LENGTH_SHORT).show()
            main.postDelayed({ startLocalVideoCapture() }, 1_000)
        }
    }

    /**
     * Mirroring follows the active lens, so only front-camera preview is mirrored. The callbacks
     * arrive off the UI thread.
     */
    private fun switchCallCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) {
                frontCamera = isFront
                runOnUiThread { localView.setMirror(isFront) }
            }

            override fun onCameraSwitchError(message: String?) {
                runOnUiThread { Toast.makeText(this@CallActivity, message ?: "Не удалось переключить камеру", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Uses a 9:16 window for video and a square window for audio. Auto-enter is available only on
     * API 31+. The params are applied to the activity and also returned for
     * enterPictureInPictureMode.
     */
    private fun updatePipParams(autoEnter: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(if (videoEnabled) Rational(9, 16) else Rational(1, 1))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(autoEnter)
        return builder.build().also(::setPictureInPictureParams)
    }

    /** Сворачивает звонок в режим «картинка в картинке»; false, если это невозможно. */
    private fun enterCallPip(): Boolean {
        // Refused after the call ends, and for an incoming call that has neither been accepted nor
        // set up. Any exception from the system is reported as false.
        if (ended || (incoming && !accepted && peer == null)) return false
        return runCatching { enterPictureInPictureMode(updatePipParams(true)) }.getOrDefault(false)
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!isInPictureInPictureMode) enterCallPip()
    }

    /**
     * In picture-in-picture the controls are hidden, and the name and status are hidden too on
     * video calls. The local preview is always hidden there. On return it is shown only for a
     * video call with the camera on.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        controls.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        if (videoEnabled) callInfo.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        localView.visibility = when {
            isInPictureInPictureMode -> View.GONE
            cameraOff || !videoEnabled -> View.GONE
            else -> View.VISIBLE
        }
    }

    /**
     * Chain of create, setLocalDescription, then send. The failure callbacks are no-ops, so a
     * failed step quietly stops the chain. Each new offer, including one after an ICE restart,
     * restarts the retry timer from 1.6 s. The first send carries notify=true and the retries
     * carry notify=false.
     */
    private fun createOffer() = peer?.createOffer(object : SdpObserverAdapter() {
        override fun onCreateSuccess(description: SessionDescription) {
            peer?.setLocalDescription(object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    lastOffer = description
                    sendSdp("call.offer", description, notify = true)
                    startLocalVideoCapture()
                    main.removeCallbacks(offerRetry); main.postDelayed(offerRetry, 1_600)
                }
            }, description)
        }
    }, MediaConstraints())

    private fun answerOffer(data: JSONObject) {
        if (peer == null) return
        val sdp = data.optString("sdp")
        // Retried offers carry the same SDP: they are not applied again, but the answer already
        // made is resent, as the caller retries only while it has heard none. Only a changed SDP,
        // such as one sent after an ICE restart, is applied and answered again.
        if (sdp.isBlank()) return
        if (answeredOfferDescription == sdp) { lastAnswer?.let { sendSdp("call.answer", it) }; return }
        answeredOfferDescription = sdp; lastAnswer = null
        // Cleared before the new description is set, so candidates arriving meanwhile go to
        // pendingIce. Queued candidates are drained right after the set succeeds, before the
        // answer is created.
        remoteDescriptionReady = false
        peer?.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                remoteDescriptionReady = true
                drainIce()
                peer?.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(description: SessionDescription) {
                        peer?.setLocalDescription(object : SdpObserverAdapter() { override fun onSetSuccess() { lastAnswer = description; sendSdp("call.answer", description); startLocalVideoCapture() } }, description)
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Once an answer is applied, further answers are ignored until an ICE restart resets
     * remoteDescriptionReady, which covers duplicate answers.
     */
    private fun setRemote(data: JSONObject) {
        val sdp = data.optString("sdp"); if (sdp.isBlank()) return
        if (remoteDescriptionReady) return
        peer?.setRemoteDescription(object : SdpObserverAdapter() { override fun onSetSuccess() { remoteDescriptionReady = true; drainIce() } }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }
    private fun drainIce() {
        // Checked again because a restart may have cleared the flag between the success callback
        // and this call.
        if (!remoteDescriptionReady) return
        // The list is copied and cleared under its lock, and the copy is added after.
        synchronized(pendingIce) { pendingIce.toList().also { pendingIce.clear() } }.forEach { peer?.addIceCandidate(it) }
    }
    /**
     * sdp_type is the lower-case type name that canonicalForm returns. notify is sent with every
     * SDP event.
     */
    private fun sendSdp(event: String, description: SessionDescription, notify: Boolean = true) = sendSignal(event, JSONObject().put("sdp", description.description).put("sdp_type", description.type.canonicalForm()).put("notify", notify))
    /**
     * Every outgoing event gets the chat id, call id, target user id and video flag. The put calls
     * add these fields to the caller's JSONObject in place.
     */
    private fun sendSignal(event: String, data: JSONObject = JSONObject()) { Realtime.send(event, data.put("chat_id", chatId).put("call_id", callId).put("target_user_id", targetId).put("video", videoEnabled)) }

    /** Шлёт событие трижды через Realtime и дублирует его запросом к API. */
    private fun sendTerminal(event: String) {
        // The API request runs on its own thread, and any error from it is ignored.
        repeat(3) { sendSignal(event) }
        thread {
            runCatching {
                Api.request("/calls/terminal", "POST", JSONObject().put("chat_id", chatId).put("call_id", callId).put("target_user_id", targetId).put("event", event))
            }
        }
    }
    /**
     * ended makes repeated calls harmless. Only notify=true tells the other side that the call
     * ended.
     */
    private fun finishCall(notify: Boolean) {
        if (ended) return
        ended = true
        Realtime.dropCall(callId)
        if (notify) sendTerminal("call.end")
        finish()
    }
    override fun onDestroy() {
        // If the activity is destroyed while a call is live (a peer exists or the call was
        // accepted) and finishCall never ran, call.end is still sent.
        if (!ended && (peer != null || accepted)) {
            ended = true
            Realtime.dropCall(callId)
            sendTerminal("call.end")
        }
        if (activeCallId == callId) activeCallId = null
        stopRinging(); stopProximity(); Realtime.remove(signal); main.removeCallbacksAndMessages(null)
        // Capture is stopped before the capturer is disposed. Tracks and sources are disposed
        // before the peer and factory, and the renderers are released only if they were
        // initialised. EGL is released last, after everything that used its context.
        if (videoCaptureStarted) runCatching { capturer?.stopCapture() }
        videoCaptureStarted = false
        capturer?.dispose(); textureHelper?.dispose(); videoTrack?.dispose(); audioTrack?.dispose(); videoSource?.dispose(); audioSource?.dispose(); peer?.dispose(); factory?.dispose(); if (rtcReady) { remoteView.release(); localView.release() }; egl?.release()
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // Restores the normal audio mode and clears any communication device chosen in
        // applyAudioRoute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
        audio.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }
    /**
     * Every callback is a no-op, so subclasses override only the success steps they need, and SDP
     * failures are dropped without notice.
     */
    open class SdpObserverAdapter : SdpObserver { override fun onCreateSuccess(description: SessionDescription) = Unit; override fun onSetSuccess() = Unit; override fun onCreateFailure(error: String?) = Unit; override fun onSetFailure(error: String?) = Unit }
}
