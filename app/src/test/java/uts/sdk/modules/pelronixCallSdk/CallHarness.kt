/*
 * Test harness for the call module. CallHost sets up a Robolectric device and a WebAppActivity,
 * registers for call events, and wraps each JS-facing call so the test can wait for its callbacks.
 * Calls records every callback's first argument in order. Peers are LiveKit rooms that join with
 * tokens built by token. close must run after each test: it stops event delivery, hangs up,
 * disconnects peers and destroys the activity.
 */
package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.pelronix.sdk.advance
import com.pelronix.sdk.pumpUntil
import io.dcloud.WebAppActivity
import io.dcloud.uts.UTSCallback
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder

const val LIVEKIT_URL = "wss://livekit.pelronix.test"

/**
 * Builds a three-part, dot-separated token. Its middle part is unpadded base64url JSON, with sub
 * set to the identity and video.room set to the room.
 */
fun token(identity: String, room: String): String =
    "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(JSONObject().put("sub", identity).put("video", JSONObject().put("room", room)).toString().toByteArray()) + ".sig"

/** What the host's callbacks received, in order. */
class Calls : UTSCallback() {
    /**
     * Holds each callback's first argument and drops the rest.
     */
    val results = mutableListOf<Any?>()
    override fun invoke(vararg args: Any?): Any? {
        results += args.firstOrNull()
        return null
    }

    /**
     * last casts to a result. statuses reads the status of either a result or an event, and any
     * other entry fails the cast.
     */
    val last get() = results.lastOrNull() as XmLiveKitCallResult?
    val statuses get() = results.map { (it as? XmLiveKitCallResult)?.status ?: (it as XmLiveKitCallEvent).status }

    /**
     * Pumps until count entries exist, then returns the entry at that position as a result.
     */
    fun await(count: Int = 1): XmLiveKitCallResult {
        pumpUntil { results.size >= count }
        return results[count - 1] as XmLiveKitCallResult
    }
}

/** The host: its activity, a phone with an earpiece and a speaker, and the other phones in a call. */
class CallHost(earpiece: Boolean = true, vararg permissions: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) {
    val app = RuntimeEnvironment.getApplication()
    val events = Calls()
    val controller: ActivityController<WebAppActivity>
    private val peers = mutableListOf<Room>()

    init {
        // The telephony feature stands for an earpiece. Without it, the only output device is the
        // built-in speaker set just below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, earpiece)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        shadowOf(app).grantPermissions(*permissions)
        controller = Robolectric.buildActivity(WebAppActivity::class.java).setup()
        // Events go to events from setup on, so any test can check them.
        onLiveKitCallEventByJs(events)
    }

    val activity: WebAppActivity get() = controller.get()

    /**
     * Points success, fail and complete at one fresh Calls by reflection. A settled operation
     * therefore adds two entries, its outcome and then complete, which is why most helpers
     * await(2).
     */
    fun <T : Any> options(options: T): Pair<T, Calls> = options to Calls().also { calls ->
        listOf("setSuccess", "setFail", "setComplete").forEach { options.javaClass.getMethod(it, UTSCallback::class.java).invoke(options, calls) }
    }

    fun startOptions(callId: String, room: String = "room-$callId", mode: Number = 2, camera: Boolean = true, url: String = LIVEKIT_URL) =
        options(XmLiveKitCallStartOptionsJSONObject().apply {
            this.callId = callId
            liveKitUrl = url
            // The token always names alice, whatever room is asked for.
            token = token("alice", room)
            roomName = room
            userId = "alice"
            userName = "Alice"
            this.mode = mode
            isCaller = true
            cameraEnabled = camera
        })

    fun start(callId: String, room: String = "room-$callId", mode: Number = 2): XmLiveKitCallResult {
        val (options, calls) = startOptions(callId, room, mode)
        startLiveKitCallByJs(options)
        // Waits for both the outcome and complete, and returns the complete entry.
        return calls.await(2)
    }

    fun simple(run: (XmLiveKitCallSimpleOptionsJSONObject) -> Unit): XmLiveKitCallResult {
        val (options, calls) = options(XmLiveKitCallSimpleOptionsJSONObject())
        run(options)
        return calls.await(2)
    }

    fun switch(enabled: Boolean, run: (XmLiveKitCallSwitchOptionsJSONObject) -> Unit): XmLiveKitCallResult {
        val (options, calls) = options(XmLiveKitCallSwitchOptionsJSONObject().apply { this.enabled = enabled })
        run(options)
        return calls.await(2)
    }

    /** Another phone joins the room with its camera and microphone on. */
    fun peer(identity: String, room: String): Room = LiveKit.create(app).also { peer ->
        runBlocking {
            // Blocks until the peer is connected with camera and microphone on. The room is kept
            // so close can disconnect it.
            peer.connect(LIVEKIT_URL, token(identity, room))
            peer.localParticipant.setCameraEnabled(true)
            peer.localParticipant.setMicrophoneEnabled(true)
        }
        peers += peer
    }

    /** Lets the call's 800 ms lifecycle polling run. */
    fun poll() = advance(900)

    fun overlay(show: Boolean = true, fill: XmLiveKitCallOverlayOptionsJSONObject.() -> Unit): XmLiveKitCallResult {
        val (options, calls) = options(XmLiveKitCallOverlayOptionsJSONObject().apply(fill))
        if (show) showLiveKitCallOverlayByJs(options) else updateLiveKitCallOverlayByJs(options)
        // advance(0) runs the view updates that are posted after the callbacks.
        return calls.await(2).also { advance(0) }
    }

    fun close() {
        // Unsubscribes first so that teardown events are not recorded.
        offLiveKitCallEventByJs()
        simple { hangupLiveKitCallByJs(it) }
        peers.forEach { it.disconnect() }
        // Some tests destroy the activity themselves, so it is only destroyed here if still alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }
}
