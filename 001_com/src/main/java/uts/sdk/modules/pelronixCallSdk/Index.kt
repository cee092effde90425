/*
 * Bridges a script layer to LiveKit audio and video calls on Android and draws a native
 * full-screen call screen over the activity's content view. The JS-facing wrappers at the bottom
 * turn option objects into typed options and call private lambdas, which connect rooms, toggle
 * camera, microphone and speaker, show or minimize the overlay, and report back through success,
 * fail and complete callbacks. All state lives in the shared Global object. Global.callGeneration
 * is raised by every start and hangup, and together with roomGeneration and the room reference it
 * lets each asynchronous step detect that a newer operation has taken over, so the step disposes
 * what it created instead of touching shared slots. A start runs beginStart, then permissions, the
 * foreground service and connectRoom; after connecting, an 800 ms polling loop keeps connection
 * state, participants and video tracks in sync and reports changes through emitEvent to the single
 * registered listener.
 */
package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.twilio.audioswitch.AudioDevice
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.io.File
import kotlin.Pair
import livekit.org.webrtc.RendererCommon

val LOG_TAG = "XmLiveKitCall"
/**
 * Application id used to build icon and avatar paths whenever the overlay options carried no
 * appId.
 */
val FALLBACK_UNI_APP_ID = "__UNI__IM4SDK"
/**
 * Folder under the app's www directory where readCallIconBitmap looks for control icons, both on
 * external storage and in bundled assets.
 */
val CALL_ICON_DIR = "static/call/"

/**
 * Reports the call feature as present unconditionally; isLiveKitCallAvailableByJs exposes this
 * value to scripts.
 */
val isLiveKitCallAvailable: () -> Boolean = { true }

/**
 * Shows the incoming-call notification and, when an activity exists, also moves its task to the
 * front. The activity is preferred as context, with the application context as a fallback, so the
 * notification can still be shown from the background while the task switch is skipped. Every
 * path, including a thrown error, ends with complete after success or fail.
 */
private val bringLiveKitCallToForeground: (XmLiveKitCallForegroundOptions) -> Unit = foreground@{ options ->
    val activity = UTSAndroid.uniActivity
    try {
        val context = activity ?: UTSAndroid.appContext
        if (context == null) {
            // Neither an activity nor an application context exists, so there is nothing to post
            // the notification from; the caller gets code 1011.
            val res = result(1011, localizedText("activity_unavailable"), "activity_unavailable")
            options.fail?.invoke(res)
            options.complete?.invoke(res)
            return@foreground
        }
        PelroNixIncomingCallNotifier.show(context, options.callId, options.video)
        // Bringing a task to the front needs an Activity, so with only the application context the
        // notification is all the user sees.
        if (activity != null) {
            PelroNixIncomingCallNotifier.bringTaskToFront(activity)
        }
        val res = result(0, "ok", "incoming_notification")
        options.success?.invoke(res)
        options.complete?.invoke(res)
    } catch (error: Throwable) {
        // Any error from the notifier is turned into a 1011 result with the error text instead of
        // escaping to the script caller.
        val res = result(1011, errorMessage(error), "incoming_notification_failed")
        options.fail?.invoke(res)
        options.complete?.invoke(res)
    }
}

/**
 * Dismissal reports success even when there is no application context, in which case nothing is
 * dismissed.
 */
private val dismissLiveKitIncomingCallNotification: (XmLiveKitCallNotificationOptions) -> Unit = { options ->
    UTSAndroid.appContext?.let { context ->
        PelroNixIncomingCallNotifier.dismiss(context, options.callId)
    }
    val res = result(0, "ok", "notification_dismissed")
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * False when no application context exists; otherwise PelroNixIncomingCallNotifier decides.
 */
private val canUseLiveKitIncomingFullScreenIntent: () -> Boolean = {
    val context = UTSAndroid.appContext
    context != null && PelroNixIncomingCallNotifier.canUseFullScreenIntent(context)
}

/**
 * Opening the system settings screen needs a foreground activity, so without one the call fails at
 * once with code 1011.
 */
private val openLiveKitIncomingFullScreenIntentSettings: (XmLiveKitCallSimpleOptions) -> Unit = settings@{ options ->
    val activity = UTSAndroid.uniActivity
    if (activity == null) {
        finishSimple(options, false, result(1011, localizedText("activity_unavailable"), "activity_unavailable"))
        return@settings
    }
    try {
        PelroNixIncomingCallNotifier.openFullScreenIntentSettings(activity)
        finishSimple(options, true, result(0, "ok", "settings_opened"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1011, errorMessage(error), "settings_unavailable"))
    }
}

/**
 * Requests microphone permission, plus camera permission when video is asked for; on denial the
 * message names exactly what was requested, for example "camera or microphone permission was not
 * granted" in en-US.
 */
private val requestLiveKitCallPermission: (XmLiveKitCallPermissionOptions) -> Unit = { options ->
    ensurePermission(options.video) { granted ->
        if (granted) {
            val res = result(0, "ok", "granted")
            options.success?.invoke(res)
            options.complete?.invoke(res)
        } else {
            val label = if (options.video) localizedText("permission_camera_microphone") else localizedText("permission_microphone")
            val res = result(1001, localizedPermissionDenied(label), "permission_denied")
            options.fail?.invoke(res)
            options.complete?.invoke(res)
        }
    }
}

/**
 * Raises the call generation before anything else, so every start or release still running for the
 * older generation sees isCurrentCall fail and settles as cancelled. Example: callGeneration 4
 * becomes 5; a pending start for 4 finishes with code 1017 operation_cancelled and emits no
 * connect_failed event.
 */
private val startLiveKitCall: (XmLiveKitCallStartOptions) -> Unit = { options ->
    val generation = Global.callGeneration + 1
    Global.callGeneration = generation
    beginStart(options, generation)
}

/**
 * Only one listener is kept; registering again replaces the previous callback, and emitEvent drops
 * events while none is set.
 */
private val onLiveKitCallEvent: (((XmLiveKitCallEvent) -> Unit) -> Unit) = { callback ->
    Global.eventCallback = callback
}

private val offLiveKitCallEvent: () -> Unit = {
    Global.eventCallback = null
}

/**
 * The suppressed flag is cleared on the calling thread and checked again on the UI thread. If
 * hideLiveKitCallOverlay ran in between, it set the flag back to true, so the posted block reports
 * overlay_suppressed as a success instead of drawing over a hidden call.
 */
private val showLiveKitCallOverlay: (XmLiveKitCallOverlayOptions) -> Unit = { options ->
    Global.overlaySuppressed = false
    runOnUiThread {
        try {
            if (Global.overlaySuppressed) {
                finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
                return@runOnUiThread
            }
            // Options must be applied first, because ensureVideoLayer and all text, avatar and
            // control builders read the Global overlay fields.
            applyOverlayOptions(options)
            // Showing the full overlay removes the draggable minimized tile, so the two are never
            // on screen together.
            releaseMinimizedVideoLayerNow()
            // Passing no room reuses an existing layer as is or builds one without video
            // renderers; renderers are attached later through refreshVideoRenderers once tracks
            // exist.
            if (!ensureVideoLayer(null)) {
                finishOverlay(options, false, result(1011, localizedText("activity_unavailable"), "overlay_failed"))
                return@runOnUiThread
            }
            // Starts or stops the local camera preview for an incoming one-to-one video call,
            // depending on the options just applied.
            syncPreAnswerPreview()
            finishOverlay(options, true, result(0, "ok", "overlay_shown"))
        } catch (error: Throwable) {
            finishOverlay(options, false, result(1011, errorMessage(error), "overlay_failed"))
        }
    }
}

/**
 * Same flow as show, but an existing layer is refreshed in place instead of being reused
 * untouched; only a missing layer is built, and failures use code 1012 instead of 1011.
 */
private val updateLiveKitCallOverlay: (XmLiveKitCallOverlayOptions) -> Unit = { options ->
    Global.overlaySuppressed = false
    runOnUiThread {
        try {
            if (Global.overlaySuppressed) {
                finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
                return@runOnUiThread
            }
            applyOverlayOptions(options)
            releaseMinimizedVideoLayerNow()
            if (Global.videoLayer == null) {
                if (!ensureVideoLayer(null)) {
                    finishOverlay(options, false, result(1012, localizedText("activity_unavailable"), "overlay_update_failed"))
                    return@runOnUiThread
                }
            } else {
                // Refreshes texts, visibility and the bottom control row; a group call also
                // rebuilds its grid because the participants JSON may have changed.
                refreshCallOverlayUi()
                if (isGroupOverlay()) {
                    rebuildGroupGrid(Global.room)
                }
            }
            syncPreAnswerPreview()
            finishOverlay(options, true, result(0, "ok", "overlay_updated"))
        } catch (error: Throwable) {
            finishOverlay(options, false, result(1012, errorMessage(error), "overlay_update_failed"))
        }
    }
}

/**
 * Hides the full overlay. The suppressed flag is set first so posted show, update and sync blocks
 * that check it stop. Generation, room and room generation are captured before teardown so the
 * later UI block can tell whether a newer call or room took over meanwhile. Success is reported
 * before the UI work runs.
 */
private val hideLiveKitCallOverlay: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    Global.overlaySuppressed = true
    try {
        val generation = Global.callGeneration
        val room = Global.room
        val roomGeneration = Global.roomGeneration
        // Tears down the full layer and all its renderers; with the current generation and room
        // this call always owns the operation.
        detachLiveKitVideoRenderers(generation, room, roomGeneration)
        // In overlay mode 2 the connected call keeps showing in the minimized video layer.
        if (room != null && Global.overlayMode == 2) {
            // Both detachLiveKitVideoRenderers and this block go through runOnUiThread in that
            // order, so the full layer and any old minimized tile are removed before a fresh
            // minimized tile is created.
            runOnUiThread {
                if (!ownsOverlayOperation(generation, room, roomGeneration)) {
                    return@runOnUiThread
                }
                // Re-checked because a show or update call may have cleared the flag, or changed
                // the mode, after this block was posted.
                if (Global.overlaySuppressed &&
                    Global.overlayMode == 2
                ) {
                    ensureMinimizedVideoLayer(room)
                }
            }
        }
        finishSimple(options, true, result(0, "ok", "overlay_hidden"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1013, errorMessage(error), "overlay_hide_failed"))
    }
}

/**
 * Hangup raises the generation itself, so releaseRoom is later called without invalidating again,
 * and any start still in progress for the old generation cancels.
 */
private val hangupLiveKitCall: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    val generation = Global.callGeneration + 1
    Global.callGeneration = generation
    hangupCurrentRoom(options, generation)
}

/**
 * Rejects with code 1004 when no room is connected; otherwise one synchronous pass of connection,
 * participant and track syncing runs.
 */
private val syncLiveKitVideoRenderers: (XmLiveKitCallSimpleOptions) -> Unit = sync@{ options ->
    if (Global.room == null) {
        finishSimple(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
        return@sync
    }
    try {
        syncRoomVideoTracks()
        finishSimple(
            options,
            true,
            result(0, "ok", if (Global.videoMode) "video_render_synced" else "room_state_synced")
        )
    } catch (error: Throwable) {
        finishSimple(options, false, result(1008, errorMessage(error), "video_render_failed"))
    }
}

private val swapLiveKitVideoPane: (XmLiveKitCallSimpleOptions) -> Unit = swap@{ options ->
    try {
        // swapVideoPane returns false unless the call is in video mode with both a local and a
        // remote track, which becomes code 1014.
        if (!swapVideoPane()) {
            finishSimple(options, false, result(1014, localizedText("no_video_to_swap"), "video_pane_swap_ignored"))
            return@swap
        }
        finishSimple(options, true, result(0, "ok", "video_pane_swapped"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1015, errorMessage(error), "video_pane_swap_failed"))
    }
}

private val hideLiveKitVideoRenderers: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    try {
        // Uses the current generation and room, so ownership always passes and the layer is
        // removed while the room stays connected.
        detachLiveKitVideoRenderers(Global.callGeneration, Global.room, Global.roomGeneration)
        finishSimple(options, true, result(0, "ok", "video_render_hidden"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1009, errorMessage(error), "video_render_hide_failed"))
    }
}

/**
 * Captures the call and room now and applies the text on the UI thread only if they are still
 * current. With no room yet, the text is taken only while the same generation still has no room.
 * Success is reported right after posting, so it does not confirm that the text reached the view.
 */
private val setLiveKitCallDurationText: (XmLiveKitCallTextOptions) -> Unit = { options ->
    try {
        val generation = Global.callGeneration
        val room = Global.room
        val roomGeneration = Global.roomGeneration
        runOnUiThread {
            if (room == null) {
                if (!isCurrentCall(generation) || Global.room != null) {
                    return@runOnUiThread
                }
            } else if (!isCurrentCall(generation) || Global.room != room ||
                Global.roomGeneration != roomGeneration
            ) {
                return@runOnUiThread
            }
            // Stored as well as shown, because overlayStatusText reads Global.overlayDurationText
            // when the overlay is rebuilt for an accepted call.
            Global.overlayDurationText = options.text
            Global.durationTextView?.text = options.text
        }
        finishText(options, true, result(0, "ok", "duration_text_updated"))
    } catch (error: Throwable) {
        finishText(options, false, result(1010, errorMessage(error), "duration_text_failed"))
    }
}

/**
 * Three cases. Before answering an incoming one-to-one video call, only the Global flag changes,
 * and that flag starts or stops the CameraX preview. With a room owned by the current generation,
 * disabling goes straight through, while enabling first asks for camera permission. Anything else
 * is code 1004.
 */
private val setLiveKitCameraEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    val generation = Global.callGeneration
    val preAnswerVideoSwitch = room == null && !Global.overlayIsCaller &&
        Global.overlayMode == 2 &&
        Global.overlayStatus == "ringing" && !isGroupOverlay()
    if (preAnswerVideoSwitch) {
        // No permission prompt on this path; startPreAnswerPreview itself only runs when camera
        // permission is already granted, so the call can report camera_open without a visible
        // preview.
        Global.cameraEnabled = options.enabled
        syncPreAnswerPreview()
        refreshNativeCallControls()
        finishSwitch(options, true, result(0, "ok", if (options.enabled) "camera_open" else "camera_closed"))
    } else if (room != null && Global.roomGeneration == generation) {
        if (!options.enabled) {
            applyCameraEnabled(options, room, generation)
        } else {
            // The permission dialog can take a long time, so the room and generation are checked
            // again once it answers.
            ensureCameraPermission { granted ->
                if (!isCurrentCall(generation) || Global.room != room ||
                    Global.roomGeneration != generation
                ) {
                    finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
                } else if (!granted) {
                    finishSwitch(options, false, result(1001, localizedPermissionDenied(localizedText("permission_camera")), "permission_denied"))
                } else {
                    applyCameraEnabled(options, room, generation)
                }
            }
        }
    } else {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
}

private val setLiveKitMicrophoneEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    val generation = Global.callGeneration
    if (room != null && Global.roomGeneration == generation) {
        // Microphone permission was already requested during start, so no prompt happens here.
        applyMicrophoneEnabled(options, room, generation)
    } else {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
}

private val setLiveKitSpeakerEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    if (room == null) {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    } else if (!applySpeaker(room, options.enabled)) {
        finishSwitch(options, false, result(1016, localizedText("speaker_unavailable"), "speaker_unavailable"))
    } else {
        // The event goes out before the icons refresh and before the script callbacks run.
        emitEvent(if (options.enabled) "speaker_open" else "speaker_closed", enabled = options.enabled)
        refreshNativeCallControls()
        finishSwitch(options, true, result(0, "ok", if (options.enabled) "speaker_open" else "speaker_closed"))
    }
}

private val switchLiveKitCamera: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    switchCameraTrack(options)
}

/**
 * All results share one shape; code 0 is used for success and the status string names the outcome.
 */
fun result(errCode: Number, errMsg: String, status: String): XmLiveKitCallResult =
    XmLiveKitCallResult(errCode, errMsg, status)

/**
 * Builds an event from the given fields. Defaults read the current overlay state at call time, so
 * callers pass only what differs. The error code is always 0 and the room id always comes from
 * Global. Without a registered listener nothing is built or sent.
 */
fun emitEvent(
    status: String,
    errMsg: String = "",
    participantId: String = "",
    message: String = "",
    enabled: Boolean = false,
    roomName: String = Global.roomName,
    intentional: Boolean = false,
    reason: String = "",
    participantsJson: String = Global.overlayParticipantsJson,
    callId: String = Global.overlayCallId
) {
    val callback = Global.eventCallback ?: return
    val event = XmLiveKitCallEvent(
        0,
        errMsg,
        status,
        callId,
        participantId,
        message,
        enabled,
        roomName,
        Global.roomId,
        intentional,
        reason,
        participantsJson
    )
    callback(event)
}

/**
 * Waits for the LiveKit room SID. A failure is logged and resolved as an empty string instead of
 * rejecting, and connectRoom treats that empty string as a connection failure.
 */
fun readRoomId(room: Room): UTSPromise<String> {
  return wrapUTSPromise(suspend {
    try {
      await(LiveKitSidAwaiter.awaitSid(room))
    }
    catch (e: Throwable) {
      Log.w(LOG_TAG, "livekit_room_sid_unavailable " + errorMessage(e))
      ""
    }
  })
}
/**
 * A generation captured when an operation began is stale once any start, hangup or invalidating
 * release has raised the counter.
 */
fun isCurrentCall(generation: Int): Boolean {
  return generation == Global.callGeneration
}
/**
 * Stops local camera capture first, then disconnects and releases in separate try blocks so a
 * failing disconnect still lets release run. The reason only tags the log lines.
 */
fun disposeRoom(room: Room, reason: String) {
  stopLocalCameraCapture(room)
  try {
    room.disconnect()
  }
  catch (e: Throwable) {
    Log.w(LOG_TAG, "livekit_room_disconnect_${reason} " + errorMessage(e))
  }
  try {
    room.release()
  }
  catch (e: Throwable) {
    Log.w(LOG_TAG, "livekit_room_release_${reason} " + errorMessage(e))
  }
}
/**
 * Only a LocalVideoTrack can be stopped; the lookup goes through
 * readFirstVideoTrackFromParticipant, and any error is logged instead of thrown so disposal can
 * continue.
 */
fun stopLocalCameraCapture(room: Room) {
  try {
    val trackValue = readFirstVideoTrackFromParticipant(room.localParticipant)
    if (trackValue is LocalVideoTrack) {
      trackValue.stop()
    }
  }
  catch (e: Throwable) {
    Log.w(LOG_TAG, "local_camera_stop_failed " + errorMessage(e))
  }
}
/**
 * Clears the active or connecting slot only when it still holds this exact room and generation, so
 * a newer room installed meanwhile keeps its slot; the room itself is disposed in every case.
 */
fun disposeCancelledRoom(room: Room, generation: Int, reason: String) {
  if (Global.room == room && Global.roomGeneration == generation) {
    Global.room = null
    Global.roomGeneration = -1
  }
  if (Global.connectingRoom == room && Global.connectingRoomGeneration == generation) {
    Global.connectingRoom = null
    Global.connectingRoomGeneration = -1
  }
  disposeRoom(room, reason)
}
/**
 * Reports remote joins and leaves for one-to-one calls by comparing identity lists; group calls
 * keep their own lists in syncGroupVideoTracks. Example: previous [a], current [b] emits
 * participant_connected for b, then participant_disconnected for a. Participants with an empty
 * identity are ignored.
 */
fun syncRemoteParticipantLifecycle(room: Room) {
  if (isGroupOverlay()) {
    return
  }
  val nextIds = UTSArray<String>()
  for ((key, _) in room.remoteParticipants) {
    if (key.value != "") {
      nextIds.push(key.value)
    }
  }
  for (identity in nextIds) {
    if (Global.remoteParticipantIds.indexOf(identity) < 0) {
      emitEvent("participant_connected", "", identity)
    }
  }
  for (identity in Global.remoteParticipantIds) {
    if (nextIds.indexOf(identity) < 0) {
      emitEvent("participant_disconnected", "", identity)
    }
  }
  Global.remoteParticipantIds = nextIds
}
/**
 * Polls every 800 ms on the decor view. The lifecycle poll generation is captured per tick, so
 * raising it in releaseRoom or on an unexpected disconnect stops the loop at its next tick. The
 * loop needs an activity and a room each time it is scheduled; without them it ends quietly.
 */
fun scheduleRoomLifecyclePolling() {
  val activity = UTSAndroid.uniActivity
  if (activity != null && Global.room != null) {
    val generation = Global.lifecyclePollGeneration
    activity.window.decorView.postDelayed({
      if (generation != Global.lifecyclePollGeneration) {
        return@postDelayed
      }
      val room = Global.room
      if (room == null) {
        return@postDelayed
      }
      // False means the room has just disconnected and has already been torn down, so no further
      // sync or rescheduling happens.
      val activeAfterConnectionSync = syncRoomConnectionLifecycle(room)
      if (!activeAfterConnectionSync) {
        return@postDelayed
      }
      syncRemoteParticipantLifecycle(room)
      // Group calls sync their tracks whatever videoMode says; one-to-one calls only in video
      // mode.
      if (isGroupOverlay()) {
        syncGroupVideoTracks()
      } else if (Global.videoMode) {
        syncRoomVideoTracks()
      }
      scheduleRoomLifecyclePolling()
    }, 800)
  }
}
/**
 * Keeps the part after the last dot, upper-cased and trimmed, so a bare enum name and a dotted
 * qualified name compare the same. Example: " Room.State.connected " becomes "CONNECTED".
 */
fun normalizeRoomConnectionState(rawState: String): String {
  val state = rawState.trim().toUpperCase()
  val separatorIndex = state.lastIndexOf(".")
  if (separatorIndex >= 0) {
    return state.substring(separatorIndex + 1)
  }
  return state
}
/**
 * Emits events only on state changes, remembered in Global.lastRoomConnectionState. A repeated
 * state reports liveness without events. Returns false only for DISCONNECTED, which also tells the
 * poll loop to stop.
 */
fun syncRoomConnectionLifecycle(room: Room): Boolean {
  val state = normalizeRoomConnectionState(room.state.toString())
  if (state == Global.lastRoomConnectionState) {
    return state != "DISCONNECTED"
  }
  val previousState = Global.lastRoomConnectionState
  Global.lastRoomConnectionState = state
  // RECONNECTING and RESUMING both map to one reconnecting event with reason network_unstable, and
  // the call counts as still alive.
  if (state == "RECONNECTING" || state == "RESUMING") {
    emitEvent("reconnecting", localizedText("reconnecting"), "", "", false, Global.roomName, false, "network_unstable")
    return true
  }
  if (state == "DISCONNECTED") {
    // Intentional disconnects from releaseRoom carry no message and reason local_hangup; any other
    // disconnect is reported as reconnect_failed with a localized message.
    emitEvent(
      "disconnected",
      if (Global.intentionalDisconnect) "" else localizedText("connection_failed"),
      "",
      "",
      false,
      Global.roomName,
      Global.intentionalDisconnect,
      if (Global.intentionalDisconnect) "local_hangup" else "reconnect_failed"
    )
    // An intentional disconnect is cleaned up by releaseRoom, so only unexpected ones tear down
    // here: foreground service, overlay, camera, room release, Global call flags, and a raised
    // poll generation that ends the loop.
    if (!Global.intentionalDisconnect) {
      stopCallForegroundService()
      detachLiveKitVideoRenderers(Global.callGeneration, room, Global.roomGeneration)
      stopLocalCameraCapture(room)
      try {
        room.release()
      }
      catch (e: Throwable) {
        Log.w(LOG_TAG, "livekit_room_release_after_disconnect_failed " + errorMessage(e))
      }
      Global.room = null
      Global.roomGeneration = -1
      Global.roomId = ""
      Global.lifecyclePollGeneration++
      Global.cameraEnabled = false
      Global.microphoneEnabled = false
      Global.speakerEnabled = false
      Global.videoMode = false
      Global.remoteParticipantIds = UTSArray<String>()
    }
    return false
  }
  // The first CONNECTED after the "CONNECTING" seed written by connectRoom emits nothing;
  // reconnected fires only when returning from a reconnecting state.
  if (state == "CONNECTED" && (previousState == "RECONNECTING" || previousState == "RESUMING")) {
    emitEvent("reconnected", "", "", "", false, Global.roomName, false, "network_recovered")
  }
  return true
}
/**
 * Every native button reports its tap as an event; the call id is the one captured when the button
 * was built, so a late tap still names the call it belonged to.
 */
fun emitNativeUiEvent(status: String, callId: String) {
  Log.d(LOG_TAG, "native_ui_click " + status + " callId=" + callId)
  emitEvent(status, "", "", "", false, Global.roomName, false, "", Global.overlayParticipantsJson, callId)
}
/**
 * Null becomes the localized unknown-error text; anything else uses its string form.
 */
fun errorMessage(error: Any?): String {
  if (error == null) {
    return localizedText("unknown_error")
  }
  return error.toString()
}
/**
 * Maps free-form locale tags onto the five supported ones, with zh-CN for null and anything
 * unknown. Examples: "EN_us" becomes "en-us" and then "en-US"; "zh_Hant_HK" becomes "zh-hant-hk"
 * and then "zh-TW"; "fr" becomes "zh-CN".
 */
fun normalizeOverlayLocale(locale: String?): String {
  if (locale == null) {
    return "zh-CN"
  }
  var normalized = locale.trim().toLowerCase()
  // replace swaps one occurrence per call, so repeat until no underscore is left
  while (normalized.indexOf("_") >= 0) {
    normalized = normalized.replace("_", "-")
  }
  // Prefix matches include the trailing hyphen, so only full subtags count; "zh-twx" is not
  // treated as Traditional Chinese.
  if (normalized == "zh-tw" || normalized == "zh-hant" || normalized.indexOf("zh-tw-") == 0 || normalized.indexOf("zh-hant-") == 0) {
    return "zh-TW"
  }
  if (normalized == "en" || normalized == "en-us" || normalized.indexOf("en-us-") == 0) {
    return "en-US"
  }
  if (normalized == "ja" || normalized == "ja-jp" || normalized.indexOf("ja-jp-") == 0) {
    return "ja-JP"
  }
  if (normalized == "ko" || normalized == "ko-kr" || normalized.indexOf("ko-kr-") == 0) {
    return "ko-KR"
  }
  return "zh-CN"
}

/**
 * Looks up UI text in the locale last set by applyOverlayOptions, so error messages from start,
 * permission or switch calls also follow the overlay locale. Each locale has its own table, and a
 * key missing from a table returns that table's else branch.
 */
fun localizedText(key: String): String {
	val locale = Global.overlayLocale
	if (locale == "zh-TW") {
		return when (key) {
			"call" -> "通話"
			"group" -> "群"
			"group_call" -> "群組音視訊通話"
			"group_invite" -> "邀請你加入多人通話"
			"group_others" -> "參與通話的還有："
			"group_waiting_count" -> "%s 人正在等待接聽"
			"audio_title" -> "語音通話"
			"video_title" -> "視訊通話"
			"calling" -> "正在呼叫…"
			"group_calling" -> "正在發起音視訊通話…"
			"incoming_video" -> "視訊來電"
			"incoming_audio" -> "語音來電"
			"ringing_video" -> "邀請您視訊通話..."
			"ringing_audio" -> "邀請您語音通話..."
			"connecting" -> "正在連線..."
			"reconnecting" -> "網路不穩定，正在重新連線…"
			"failed" -> "通話連線失敗"
			"connection_failed" -> "無法連線至通話"
			"operation_cancelled" -> "通話操作已取消"
			"busy" -> "對方忙碌中"
			"waiting" -> "等待對方接受邀請..."
			"waiting_answer" -> "等待接聽"
			"accept" -> "接聽"
			"reject" -> "拒絕"
			"close" -> "關閉"
			"camera_on" -> "攝影機已開啟"
			"camera_off" -> "攝影機已關閉"
			"camera" -> "攝影機"
			"microphone_on" -> "麥克風已開啟"
			"microphone_off" -> "麥克風已關閉"
			"microphone" -> "麥克風"
			"speaker_on" -> "揚聲器已開啟"
			"speaker_off" -> "揚聲器已關閉"
			"speaker" -> "揚聲器"
			"speaker_unavailable" -> "無法切換音訊輸出"
			"hangup" -> "掛斷"
			"flip" -> "切換"
			"permission_camera_microphone" -> "攝影機或麥克風"
			"permission_microphone" -> "麥克風"
			"permission_camera" -> "攝影機"
			"permission_denied" -> "未授予%s權限"
			"room_not_connected" -> "房間未連線"
			"no_video_to_swap" -> "目前沒有可切換的視訊畫面"
			"no_camera_to_switch" -> "目前沒有可切換的本機攝影機軌道"
			"activity_unavailable" -> "通話頁面暫時無法顯示"
			"unknown_error" -> "未知錯誤"
			else -> "未知错误"
		};
	}
	if (locale == "en-US") {
		return when (key) {
			"call" -> "Call"
			"group" -> "Group"
			"group_call" -> "Group audio/video call"
			"group_invite" -> "Invited you to join a group call"
			"group_others" -> "Also in this call:"
			"group_waiting_count" -> "%s waiting to answer"
			"audio_title" -> "Voice call"
			"video_title" -> "Video call"
			"calling" -> "Calling…"
			"group_calling" -> "Starting group call…"
			"incoming_video" -> "Incoming video call"
			"incoming_audio" -> "Incoming voice call"
			"ringing_video" -> "Incoming video call..."
			"ringing_audio" -> "Incoming voice call..."
			"connecting" -> "Connecting..."
			"reconnecting" -> "Network unstable. Reconnecting…"
			"failed" -> "Call connection failed"
			"connection_failed" -> "Unable to connect to the call"
			"operation_cancelled" -> "Call operation was cancelled"
			"busy" -> "The other person is busy"
			"waiting" -> "Waiting for the other person to answer..."
			"waiting_answer" -> "Waiting for answer"
			"accept" -> "Accept"
			"reject" -> "Decline"
			"close" -> "Close"
			"camera_on" -> "Camera on"
			"camera_off" -> "Camera off"
			"camera" -> "Camera"
			"microphone_on" -> "Microphone on"
			"microphone_off" -> "Microphone off"
			"microphone" -> "Microphone"
			"speaker_on" -> "Speaker on"
			"speaker_off" -> "Speaker off"
			"speaker" -> "Speaker"
			"speaker_unavailable" -> "Audio output is unavailable"
			"hangup" -> "Hang up"
			"flip" -> "Flip"
			"permission_camera_microphone" -> "camera or microphone"
			"permission_microphone" -> "microphone"
			"permission_camera" -> "camera"
			"permission_denied" -> "%s permission was not granted"
			"room_not_connected" -> "Call room is not connected"
			"no_video_to_swap" -> "No video view is available to switch"
			"no_camera_to_switch" -> "No local camera track is available"
			"activity_unavailable" -> "Call screen is unavailable"
			"unknown_error" -> "Unknown error"
			else -> "未知错误"
		};
	}
	if (locale == "ja-JP") {
		return when (key) {
			"call" -> "通話"
			"group" -> "グループ"
			"group_call" -> "グループ音声・ビデオ通話"
			"group_invite" -> "グループ通話に招待されました"
			"group_others" -> "参加予定のメンバー："
			"group_waiting_count" -> "%s 人が応答待ちです"
			"audio_title" -> "音声通話"
			"video_title" -> "ビデオ通話"
			"calling" -> "発信中…"
			"group_calling" -> "グループ通話を開始しています…"
			"incoming_video" -> "ビデオ着信"
			"incoming_audio" -> "音声着信"
			"ringing_video" -> "ビデオ通話に招待されました..."
			"ringing_audio" -> "音声通話に招待されました..."
			"connecting" -> "接続中..."
			"reconnecting" -> "ネットワークが不安定です。再接続中…"
			"failed" -> "通話に接続できませんでした"
			"connection_failed" -> "通話に接続できません"
			"operation_cancelled" -> "通話操作はキャンセルされました"
			"busy" -> "相手は通話中です"
			"waiting" -> "相手の応答を待っています..."
			"waiting_answer" -> "応答待ち"
			"accept" -> "応答"
			"reject" -> "拒否"
			"close" -> "閉じる"
			"camera_on" -> "カメラ オン"
			"camera_off" -> "カメラ オフ"
			"camera" -> "カメラ"
			"microphone_on" -> "マイク オン"
			"microphone_off" -> "マイク オフ"
			"microphone" -> "マイク"
			"speaker_on" -> "スピーカー オン"
			"speaker_off" -> "スピーカー オフ"
			"speaker" -> "スピーカー"
			"speaker_unavailable" -> "音声出力を切り替えられません"
			"hangup" -> "終了"
			"flip" -> "切替"
			"permission_camera_microphone" -> "カメラまたはマイク"
			"permission_microphone" -> "マイク"
			"permission_camera" -> "カメラ"
			"permission_denied" -> "%s の権限が許可されていません"
			"room_not_connected" -> "通話ルームに接続されていません"
			"no_video_to_swap" -> "切り替え可能な映像がありません"
			"no_camera_to_switch" -> "切り替え可能なローカルカメラがありません"
			"activity_unavailable" -> "通話画面を表示できません"
			"unknown_error" -> "不明なエラー"
			else -> "未知错误"
		};
	}
	if (locale == "ko-KR") {
		return when (key) {
			"call" -> "통화"
			"group" -> "그룹"
			"group_call" -> "그룹 음성·영상 통화"
			"group_invite" -> "그룹 통화에 초대했습니다"
			"group_others" -> "함께 참여하는 멤버:"
			"group_waiting_count" -> "%s명이 응답을 기다리는 중"
			"audio_title" -> "음성 통화"
			"video_title" -> "영상 통화"
			"calling" -> "전화 거는 중…"
			"group_calling" -> "그룹 통화를 시작하는 중…"
			"incoming_video" -> "영상 통화 수신"
			"incoming_audio" -> "음성 통화 수신"
			"ringing_video" -> "영상 통화 초대가 왔습니다..."
			"ringing_audio" -> "음성 통화 초대가 왔습니다..."
			"connecting" -> "연결 중..."
			"reconnecting" -> "네트워크가 불안정합니다. 다시 연결 중…"
			"failed" -> "통화 연결에 실패했습니다"
			"connection_failed" -> "통화에 연결할 수 없습니다"
			"operation_cancelled" -> "통화 작업이 취소되었습니다"
			"busy" -> "상대방이 통화 중입니다"
			"waiting" -> "상대방의 응답을 기다리는 중..."
			"waiting_answer" -> "응답 대기 중"
			"accept" -> "수락"
			"reject" -> "거절"
			"close" -> "닫기"
			"camera_on" -> "카메라 켜짐"
			"camera_off" -> "카메라 꺼짐"
			"camera" -> "카메라"
			"microphone_on" -> "마이크 켜짐"
			"microphone_off" -> "마이크 꺼짐"
			"microphone" -> "마이크"
			"speaker_on" -> "스피커 켜짐"
			"speaker_off" -> "스피커 꺼짐"
			"speaker" -> "스피커"
			"speaker_unavailable" -> "오디오 출력을 전환할 수 없습니다"
			"hangup" -> "통화 종료"
			"flip" -> "전환"
			"permission_camera_microphone" -> "카메라 또는 마이크"
			"permission_microphone" -> "마이크"
			"permission_camera" -> "카메라"
			"permission_denied" -> "%s 권한이 허용되지 않았습니다"
			"room_not_connected" -> "통화 방에 연결되지 않았습니다"
			"no_video_to_swap" -> "전환할 영상 화면이 없습니다"
			"no_camera_to_switch" -> "전환할 로컬 카메라 트랙이 없습니다"
			"activity_unavailable" -> "통화 화면을 표시할 수 없습니다"
			"unknown_error" -> "알 수 없는 오류"
			else -> "未知错误"
		};
	}
	return when (key) {
		"call" -> "通话"
		"group" -> "群"
		"group_call" -> "群音视频通话"
		"group_invite" -> "邀请你加入多人通话"
		"group_others" -> "参与通话的还有："
		"group_waiting_count" -> "%s 人正在等待接听"
		"audio_title" -> "语音通话"
		"video_title" -> "视频通话"
		"calling" -> "正在呼叫…"
		"group_calling" -> "正在发起音视频通话…"
		"incoming_video" -> "视频来电"
		"incoming_audio" -> "语音来电"
		"ringing_video" -> "邀请您视频通话..."
		"ringing_audio" -> "邀请您语音通话..."
		"connecting" -> "正在连接..."
		"reconnecting" -> "网络不稳定，正在重连…"
		"failed" -> "通话连接失败"
		"connection_failed" -> "无法连接通话"
		"operation_cancelled" -> "通话操作已取消"
		"busy" -> "对方正忙"
		"waiting" -> "等待对方接受邀请..."
		"waiting_answer" -> "等待接听"
		"accept" -> "接听"
		"reject" -> "拒绝"
		"close" -> "关闭"
		"camera_on" -> "摄像头已开"
		"camera_off" -> "摄像头已关"
		"camera" -> "摄像头"
		"microphone_on" -> "麦克风已开"
		"microphone_off" -> "麦克风关闭"
		"microphone" -> "麦克风"
		"speaker_on" -> "扬声器已开"
		"speaker_off" -> "扬声器已关闭"
		"speaker" -> "扬声器"
		"speaker_unavailable" -> "无法切换音频输出"
		"hangup" -> "挂断"
		"flip" -> "切换"
		"permission_camera_microphone" -> "摄像头或麦克风"
		"permission_microphone" -> "麦克风"
		"permission_camera" -> "摄像头"
		"permission_denied" -> "未授予%s权限"
		"room_not_connected" -> "房间未连接"
		"no_video_to_swap" -> "当前没有可切换的视频画面"
		"no_camera_to_switch" -> "当前没有可切换的本地摄像头轨道"
		"activity_unavailable" -> "通话页面暂时不可用"
		else -> "未知错误"
	};
}

/**
 * Fills the single %s placeholder. Example in en-US: "camera" gives "camera permission was not
 * granted".
 */
fun localizedPermissionDenied(permissionName: String): String {
  return localizedText("permission_denied").replace("%s", permissionName)
}

/**
 * Example in en-US: 3 gives "3 waiting to answer".
 */
fun localizedGroupWaitingCount(count: Int): String {
  return localizedText("group_waiting_count").replace("%s", count.toString())
}

/**
 * A failure also emits connect_failed carrying the error message, unless reportFailure is false,
 * as it is for cancellations; complete runs after success or fail.
 */
fun finishStart(
  options: XmLiveKitCallStartOptions,
  ok: Boolean,
  res: XmLiveKitCallResult,
  reportFailure: Boolean = true
) {
  if (!ok && reportFailure) {
    emitEvent("connect_failed", res.errMsg)
  }
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

/**
 * Records each settled generation so a start settles at most once, even when the permission,
 * connection and error paths race to finish the same call.
 */
fun finishStartOnce(
  options: XmLiveKitCallStartOptions,
  generation: Int,
  ok: Boolean,
  res: XmLiveKitCallResult,
  reportFailure: Boolean = true
) {
  if (Global.settledStartGenerations.indexOf(generation) >= 0) {
    return
  }
  Global.settledStartGenerations.push(generation)
  finishStart(options, ok, res, reportFailure)
}

/**
 * A superseded or failed-by-cancellation start ends with code 1017 and, because reportFailure is
 * false, without a connect_failed event.
 */
fun finishCancelledStart(options: XmLiveKitCallStartOptions, generation: Int) {
  finishStartOnce(
    options,
    generation,
    false,
    result(1017, localizedText("operation_cancelled"), "operation_cancelled"),
    false
  )
}

/**
 * This and the next three finishers differ only in the options type: success or fail by the flag,
 * then complete in every case.
 */
fun finishSwitch(options: XmLiveKitCallSwitchOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishSimple(options: XmLiveKitCallSimpleOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishText(options: XmLiveKitCallTextOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishOverlay(options: XmLiveKitCallOverlayOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

/**
 * Collects only the permissions still missing: microphone always, camera when asked for. With
 * nothing missing, the callback runs synchronously with true. Without an activity it reports false
 * without prompting. The second lambda is the denial path and always reports false.
 */
fun ensurePermission(needsCamera: Boolean, callback: (Boolean) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback(false)
    return
  }
  val missing = UTSArray<String>()
  if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
    missing.push(Manifest.permission.RECORD_AUDIO)
  }
  if (needsCamera && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
    missing.push(Manifest.permission.CAMERA)
  }
  if (missing.length == 0) {
    callback(true)
    return
  }
  UTSAndroid.requestSystemPermission(activity, missing, { allRight, _ ->
    callback(allRight)
  }, { _, _ ->
    callback(false)
  })
}

/**
 * Camera-only variant with the same rules: synchronous true when already granted, false without an
 * activity, and otherwise the system prompt decides.
 */
fun ensureCameraPermission(callback: (Boolean) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback(false)
    return
  }
  if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
    callback(true)
    return
  }
  UTSAndroid.requestSystemPermission(activity, _uA(Manifest.permission.CAMERA), { allRight, _ ->
    callback(allRight)
  }, { _, _ ->
    callback(false)
  })
}

/**
 * Picks an output by the audio switch device name. Turning the speaker off prefers "Earpiece" and
 * otherwise falls back to the first device not named "Speakerphone". Example: devices
 * [Speakerphone, Wired Headset] with enabled false selects Wired Headset and returns true. Turning
 * it on with no "Speakerphone" device returns false and leaves Global.speakerEnabled unchanged.
 */
fun applySpeaker(room: Room, enabled: Boolean): Boolean {
  val handler = room.audioSwitchHandler
  if (handler == null) {
    Log.w(LOG_TAG, "livekit_audio_switch_unavailable")
    return false
  }
  val targetName = if (enabled) "Speakerphone" else "Earpiece"
  var fallback: AudioDevice? = null
  for (device in handler.availableAudioDevices) {
    if (device.name == targetName) {
      handler.selectDevice(device)
      Global.speakerEnabled = enabled
      return true
    }
    if (!enabled && device.name != "Speakerphone" && fallback == null) {
      fallback = device
    }
  }
  if (!enabled && fallback != null) {
    handler.selectDevice(fallback)
    Global.speakerEnabled = false
    return true
  }
  Log.w(LOG_TAG, "livekit_audio_device_missing $targetName")
  return false
}

/**
 * Activity.runOnUiThread runs the action at once when already on the main thread and posts it
 * otherwise. With no activity the action runs inline on the current thread.
 */
fun runOnUiThread(action: () -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    action()
    return
  }
  activity.runOnUiThread {
    action()
  }
}

/**
 * Looks first for <external data dir>/apps/<appId>/www/static/call/<icon> on disk, then for the
 * same path inside bundled assets; null when both miss, with each miss logged at debug level.
 */
fun readCallIconBitmap(activity: Activity, iconName: String): Bitmap? {
  val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
  try {
    val extFiles = activity.getExternalFilesDir(null)
    // The parent of the external files directory is the app's external data directory, which holds
    // the apps tree.
    val dataDir = extFiles?.getParentFile()
    if (dataDir != null) {
      val path = File(
        File(File(File(dataDir, "apps"), appId), "www"),
        CALL_ICON_DIR + iconName
      ).absolutePath
      val bitmap = BitmapFactory.decodeFile(path)
      if (bitmap != null) {
        return bitmap
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_icon_external_failed $iconName ${errorMessage(err)}")
  }
  try {
    val path = "apps/$appId/www/${CALL_ICON_DIR}$iconName"
    val stream = activity.getAssets().open(path)
    val bitmap = BitmapFactory.decodeStream(stream)
    stream.close()
    if (bitmap != null) {
      return bitmap
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_icon_asset_failed $iconName ${errorMessage(err)}")
  }
  Log.d(LOG_TAG, "call_icon_missing $iconName")
  return null
}

/**
 * Sets the bitmap even when it is null, which clears any previous icon; on success the fallback
 * background and padding are removed so only the icon shows. The return value tells callers
 * whether to draw their own fallback.
 */
fun setCallIcon(activity: Activity, iconView: ImageView?, iconName: String): Boolean {
  if (iconView == null) {
    return false
  }
  val bitmap = readCallIconBitmap(activity, iconName)
  iconView.setImageBitmap(bitmap)
  if (bitmap != null) {
    iconView.setBackgroundColor(Color.TRANSPARENT)
    iconView.setPadding(0, 0, 0, 0)
    return true
  }
  return false
}

fun createCircleDrawable(color: Int): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.OVAL)
  drawable.setColor(color)
  return drawable
}

fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setColor(color)
  drawable.setCornerRadius(radius)
  return drawable
}

/**
 * Tile background for a group participant: dark rounded rectangle, plus a green border while
 * speaking. Example: density 2.75 gives radius 33 px and border round(5.5) = 6 px; the border
 * never goes below 1 px.
 */
fun createGroupParticipantBackground(speaking: Boolean, density: Float): GradientDrawable {
  val drawable = createRoundedDrawable(Color.rgb(49, 53, 55), Math.round(12 * density).toFloat())
  if (speaking) {
    val borderWidth = Math.max(1, Math.round(2 * density))
    val borderColor = Color.rgb(0, 210, 106)
    drawable.setStroke(borderWidth.toInt(), borderColor)
  }
  return drawable
}

fun createVerticalGradientDrawable(startColor: Int, endColor: Int): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM)
  drawable.setColors(intArrayOf(startColor, endColor))
  return drawable
}

/**
 * On Android 11 and later the status bar and cutout insets come from the decor view. Before the
 * view is attached those insets are null, so the status_bar_height system dimension is used, and 0
 * when that is missing too.
 */
fun systemBarInsetTop(activity: Activity): Int {
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val insets = activity.getWindow().decorView.rootWindowInsets
      if (insets != null) {
        return insets.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()).top
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_inset_top_failed ${errorMessage(err)}")
  }
  val resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return activity.getResources().getDimensionPixelSize(resourceId)
  }
  return 0
}

/**
 * Same rules as the top inset, using navigation bar and cutout insets and the
 * navigation_bar_height dimension as fallback.
 */
fun systemBarInsetBottom(activity: Activity): Int {
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val insets = activity.getWindow().decorView.rootWindowInsets
      if (insets != null) {
        return insets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()).bottom
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_inset_bottom_failed ${errorMessage(err)}")
  }
  val resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return activity.getResources().getDimensionPixelSize(resourceId)
  }
  return 0
}

fun readAvatarBitmap(activity: Activity, avatar: String): Bitmap? {
  if (avatar == "") {
    return null
  }
  if (avatar.indexOf("http://") == 0 || avatar.indexOf("https://") == 0) {
    return null
  }
  try {
    var path = avatar
    if (path.indexOf("file://") == 0) {
      path = path.substring(7)
    }
    val bitmap = BitmapFactory.decodeFile(path)
    if (bitmap != null) {
      return bitmap
    }
    Log.d(LOG_TAG, "peer_avatar_file_empty $path")
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "peer_avatar_file_failed ${errorMessage(err)}")
  }
  try {
    var path = avatar
    if (path.indexOf("file://") == 0) {
      path = path.substring(7)
    }
    if (path.indexOf("/") == 0) {
      path = path.substring(1)
    }
    if (path.indexOf("_www/") == 0) {
      path = path.substring(5)
    }
    if (path.indexOf("www/") == 0) {
      path = path.substring(4)
    }
    val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
    val assetPath = "apps/$appId/www/$path"
    val stream = activity.getAssets().open(assetPath)
    val bitmap = BitmapFactory.decodeStream(stream)
    stream.close()
    if (bitmap != null) {
      return bitmap
    }
    Log.d(LOG_TAG, "peer_avatar_asset_empty $path")
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "peer_avatar_asset_failed ${errorMessage(err)}")
  }
  return null
}

fun readPeerAvatarBitmap(activity: Activity): Bitmap? {
  return readAvatarBitmap(activity, Global.overlayPeerAvatar)
}

/**
 * Round avatar from the peer's image when readable; otherwise a circle with the first character of
 * the peer name, or of the localized word for call when the name is empty.
 */
fun createCallAvatarView(activity: Activity, density: Float): View {
  val bitmap = readPeerAvatarBitmap(activity)
  if (bitmap != null) {
    val imageView = ImageView(activity)
    imageView.setImageBitmap(bitmap)
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
    imageView.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
    imageView.setClipToOutline(true)
    return imageView
  }
  val textView = TextView(activity)
  textView.setText(if (Global.overlayPeerName.length > 0) Global.overlayPeerName.substring(0, 1) else localizedText("call").substring(0, 1))
  textView.setTextColor(Color.WHITE)
  textView.setTextSize(32.0f)
  textView.setGravity(Gravity.CENTER)
  textView.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
  textView.setClipToOutline(true)
  return textView
}

/**
 * Outline rectangle used to draw the fallback minimize icon; the border is density × 1.4 rounded,
 * and at least 1 px.
 */
fun createSmallWindowOutline(activity: Activity, density: Float, alpha: Int): View {
  val outline = View(activity)
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setColor(Color.argb(80, 25, 25, 28))
  val borderWidth = Math.round(density * 1.4).toInt()
  drawable.setStroke(if (borderWidth < 1) 1 else borderWidth, Color.argb(alpha, 255, 255, 255))
  drawable.setCornerRadius(Math.round(2 * density).toFloat())
  outline.setBackground(drawable)
  return outline
}

/**
 * Top-bar button that emits the given status when tapped. Without its icon file, two small
 * outlined rectangles offset 3 dp diagonally from each other are drawn instead. The call id is
 * captured at build time.
 */
fun createTopIconButton(
  activity: Activity,
  iconName: String,
  status: String,
  density: Float
): FrameLayout {
  val button = FrameLayout(activity)
  button.setBackgroundColor(Color.TRANSPARENT)
  val iconBitmap = readCallIconBitmap(activity, iconName)
  if (iconBitmap != null) {
    val iconView = ImageView(activity)
    iconView.setImageBitmap(iconBitmap)
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
    val iconSize = Math.round(24 * density).toInt()
    val params = FrameLayout.LayoutParams(iconSize, iconSize)
    params.gravity = Gravity.CENTER
    button.addView(iconView, params)
  } else {
    val rectWidth = Math.round(14 * density).toInt()
    val rectHeight = Math.round(10 * density).toInt()
    val smallRectA = createSmallWindowOutline(activity, density, 190)
    smallRectA.setTranslationX(Math.round(3 * density).toFloat())
    smallRectA.setTranslationY(Math.round(-3 * density).toFloat())
    val paramsA = FrameLayout.LayoutParams(rectWidth, rectHeight)
    paramsA.gravity = Gravity.CENTER
    button.addView(smallRectA, paramsA)
    val smallRectB = createSmallWindowOutline(activity, density, 0xFF)
    smallRectB.setTranslationX(Math.round(-3 * density).toFloat())
    smallRectB.setTranslationY(Math.round(3 * density).toFloat())
    val paramsB = FrameLayout.LayoutParams(rectWidth, rectHeight)
    paramsB.gravity = Gravity.CENTER
    button.addView(smallRectB, paramsB)
  }
  button.setClickable(true)
  button.setFocusable(true)
  val callId = Global.overlayCallId
  button.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  return button
}

/**
 * Column of a round button and a label. Container, icon and label each emit the same status,
 * because the icon and label are clickable themselves and would otherwise swallow the tap. Certain
 * statuses also register their views in Global, so refreshNativeCallControls can later swap icons
 * and relabel them.
 */
fun createNativeCallControl(
  activity: Activity,
  label: String,
  iconName: String,
  status: String,
  danger: Boolean,
  density: Float
): LinearLayout {
  val control = LinearLayout(activity)
  control.setOrientation(LinearLayout.VERTICAL)
  control.setGravity(Gravity.CENTER)
  control.setClickable(true)
  control.setFocusable(true)
  val callId = Global.overlayCallId
  control.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }

  val buttonSize = Math.round(67 * density).toInt()
  val button = ImageView(activity)
  button.setScaleType(ImageView.ScaleType.FIT_CENTER)
  val iconApplied = setCallIcon(activity, button, iconName)
  // Without the icon file the button falls back to a plain circle: red for dangerous actions such
  // as hangup, translucent white otherwise.
  if (!iconApplied) {
    button.setBackground(createCircleDrawable(if (danger) Color.rgb(239, 77, 77) else Color.argb(42, 255, 255, 255)))
  }
  button.setClickable(true)
  button.setFocusable(false)
  button.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  control.addView(button, LinearLayout.LayoutParams(buttonSize, buttonSize))

  val labelView = TextView(activity)
  labelView.setText(label)
  labelView.setTextColor(Color.WHITE)
  labelView.setTextSize(12f)
  labelView.setGravity(Gravity.CENTER)
  labelView.setSingleLine(true)
  labelView.setClickable(true)
  labelView.setFocusable(false)
  labelView.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  val labelParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  )
  labelParams.topMargin = Math.round(6 * density).toInt()
  control.addView(labelView, labelParams)

  // Each rebuild of the control row overwrites these slots, so they always point at the most
  // recently built controls.
  if (status == "native_ui_toggle_camera") {
    Global.cameraIconView = button
    Global.cameraLabelView = labelView
  }
  if (status == "native_ui_toggle_microphone") {
    Global.microphoneIconView = button
    Global.microphoneLabelView = labelView
  }
  if (status == "native_ui_toggle_speaker") {
    Global.speakerIconView = button
    Global.speakerLabelView = labelView
  }
  if (status == "native_ui_hangup") {
    Global.hangupLabelView = labelView
  }
  return control
}

/**
 * Brings icons in line with the Global camera, microphone and speaker flags, and relabels in the
 * current locale. Only registered views are touched, and nothing happens without an activity.
 */
fun refreshNativeCallControls() {
  runOnUiThread(fun() {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      return
    }
    val cameraIconView = Global.cameraIconView
    val cameraLabelView = Global.cameraLabelView
    if (cameraIconView != null) {
      setCallIcon(activity, cameraIconView, if (Global.cameraEnabled) "chat_video_camera_open.png" else "chat_video_camera_close.png")
    }
    if (cameraLabelView != null) {
      cameraLabelView.setText(localizedText("camera"))
    }
    val microphoneIconView = Global.microphoneIconView
    val microphoneLabelView = Global.microphoneLabelView
    if (microphoneIconView != null) {
      setCallIcon(activity, microphoneIconView, if (Global.microphoneEnabled) "icon_video_chat_mic_open.png" else "icon_video_chat_mic_close.png")
    }
    if (microphoneLabelView != null) {
      microphoneLabelView.setText(localizedText("microphone"))
    }
    val speakerIconView = Global.speakerIconView
    val speakerLabelView = Global.speakerLabelView
    if (speakerIconView != null) {
      setCallIcon(activity, speakerIconView, if (Global.speakerEnabled) "icon_video_chat_speaker_open.png" else "icon_video_chat_speaker_close.png")
    }
    if (speakerLabelView != null) {
      speakerLabelView.setText(localizedText("speaker"))
    }
    val hangupLabelView = Global.hangupLabelView
    if (hangupLabelView != null) {
      hangupLabelView.setText(localizedText("hangup"))
    }
  })
}

/**
 * Copies overlay options into Global. A different call id resets pane order and camera facing,
 * while the same call keeps the user's swap and flip. Defaults: microphone on unless explicitly
 * false, camera and speaker off unless explicitly true, scope "single", participants "[]".
 */
fun applyOverlayOptions(options: XmLiveKitCallOverlayOptions) {
  val isSameCall = Global.overlayCallId == options.callId
  if (!isSameCall) {
    Global.mainPaneLocal = false
    Global.preferFrontCamera = true
  }
  Global.overlayCallId = options.callId
  Global.overlayAppId = optionalOverlayText(options.appId, "")
  Global.overlayLocale = normalizeOverlayLocale(options.locale)
  Global.overlayMode = options.mode
  Global.overlayScope = optionalOverlayText(options.scope, "single")
  Global.overlayGroupName = optionalOverlayText(options.groupName, "")
  Global.overlayParticipantsJson = optionalOverlayText(options.participantsJson, "[]")
  Global.overlayCanInvite = options.canInvite == true
  Global.overlayIsCaller = options.isCaller
  Global.overlayStatus = options.status
  Global.overlayPeerName = options.peerName
  Global.overlayPeerAvatar = optionalOverlayText(options.peerAvatar, "")
  Global.overlayDurationText = optionalOverlayText(options.durationText, "")
  Global.cameraEnabled = options.cameraEnabled == true
  Global.microphoneEnabled = options.microphoneEnabled != false
  Global.speakerEnabled = options.speakerEnabled == true
}

/**
 * Status line under the header. Examples: incoming one-to-one video while ringing shows the
 * incoming video text; an outgoing group call while ringing shows the group calling text; accepted
 * with no duration yet shows "00:00". Unknown statuses fall back to the waiting text.
 */
fun overlayStatusText(): String {
  val status = Global.overlayStatus
  val isVideo = Global.overlayMode == 2
  if (status == "ringing") {
    if (isGroupOverlay() && Global.overlayIsCaller) {
      return localizedText("group_calling")
    }
    if (isGroupOverlay()) {
      return if (isVideo) localizedText("ringing_video") else localizedText("ringing_audio")
    }
    if (Global.overlayIsCaller) {
      return localizedText("calling")
    }
    return if (isVideo) localizedText("incoming_video") else localizedText("incoming_audio")
  } else if (status == "connecting") {
    return localizedText("connecting")
  } else if (status == "reconnecting") {
    return localizedText("reconnecting")
  } else if (status == "accepted") {
    return if (Global.overlayDurationText != "") Global.overlayDurationText else "00:00"
  } else if (status == "failed") {
    return localizedText("failed")
  } else if (status == "busy") {
    return localizedText("busy")
  }
  return localizedText("waiting")
}

fun overlayMediaTitle(): String {
  return if (Global.overlayMode == 2) localizedText("video_title") else localizedText("audio_title")
}

/**
 * Group calls with a name show that name; everything else shows the voice or video call title.
 */
fun overlayHeaderTitle(): String {
  if (isGroupOverlay() && Global.overlayGroupName != "") {
    return Global.overlayGroupName
  }
  return overlayMediaTitle()
}

fun isGroupOverlay(): Boolean {
  return Global.overlayScope == "group"
}

fun isGroupIncomingOverlay(): Boolean {
  // True only for a ringing group call that was received.
  return isGroupOverlay() && Global.overlayStatus == "ringing" && !Global.overlayIsCaller
}

/**
 * Avatar and name block for one-to-one calls. The avatar view and the avatar string it was built
 * from are recorded so refreshCallProfileAvatar can tell when the avatar option changed.
 */
fun createCallProfile(activity: Activity, density: Float): LinearLayout {
  val profile = LinearLayout(activity)
  profile.setOrientation(LinearLayout.VERTICAL)
  profile.setGravity(Gravity.CENTER)

  val avatar = createCallAvatarView(activity, density)
  val avatarSize = Math.round(86 * density).toInt()
  profile.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize))
  Global.profileAvatarView = avatar
  Global.profileAvatarSource = Global.overlayPeerAvatar

  val name = TextView(activity)
  name.setText(if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call"))
  name.setTextColor(Color.WHITE)
  name.setTextSize(24f)
  name.setGravity(Gravity.CENTER)
  name.setSingleLine(true)
  val nameParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  )
  nameParams.topMargin = Math.round(14 * density).toInt()
  profile.addView(name, nameParams)
  Global.peerNameView = name
  Global.profileWrapView = profile
  return profile
}

/**
 * Rebuilds the avatar only when the avatar option differs from the one used last; it is inserted
 * at index 0 so it stays above the name.
 */
fun refreshCallProfileAvatar(activity: Activity, profile: LinearLayout, density: Float) {
  if (Global.profileAvatarSource == Global.overlayPeerAvatar) {
    return
  }
  val previousAvatar = Global.profileAvatarView
  if (previousAvatar != null) {
    profile.removeView(previousAvatar)
  }
  val avatar = createCallAvatarView(activity, density)
  val avatarSize = Math.round(86 * density).toInt()
  profile.addView(avatar, 0, LinearLayout.LayoutParams(avatarSize, avatarSize))
  Global.profileAvatarView = avatar
  Global.profileAvatarSource = Global.overlayPeerAvatar
}

/**
 * Hidden in group calls; shown while not yet accepted and in audio calls; in an accepted video
 * call only until remote video arrives.
 */
fun shouldShowCallProfile(accepted: Boolean): Boolean {
  if (isGroupOverlay()) {
    return false
  }
  if (!accepted || Global.overlayMode != 2) {
    return true
  }
  return Global.remoteVideoTrack == null
}

/**
 * Sets the profile's top margin. Example with density 3, height 2400, insets 90 and 60, audio:
 * controlsBottom 660, contentTop 270, free height 1470, center 441 + 270 = 711, top 711 − 195 =
 * 516, above the 306 minimum. Ringing video centers at 696, giving top 501; accepted video centers
 * at 1200. The profile must already sit in a FrameLayout, as ensureVideoLayer arranges.
 */
fun positionCallProfile(activity: Activity, profile: LinearLayout) {
  if (isGroupOverlay()) {
    return
  }
  val density = activity.getResources().getDisplayMetrics().density
  val screenHeight = activity.getResources().getDisplayMetrics().heightPixels
  val topInset = systemBarInsetTop(activity)
  val bottomInset = systemBarInsetBottom(activity)
  val controlHeight = Math.round((if (Global.overlayMode == 2) 300 else 200) * density).toInt()
  val controlsBottom = bottomInset + controlHeight
  val avatarHeight = Math.round(130 * density).toInt()
  val contentTop = topInset + Math.round(60 * density).toInt()
  val availableHeight = Math.max(0, screenHeight - controlsBottom - contentTop)
  // Vertical anchor of the profile: fixed screen fractions for video, 30% into the free space for audio.
  val contentCenterY = if (Global.overlayMode == 2) {
    if (Global.overlayStatus == "accepted") {
      Math.round(screenHeight / 2.0).toInt()
    } else {
      Math.round(screenHeight * 0.29).toInt()
    }
  } else {
    Math.round(availableHeight * 0.3).toInt() + contentTop
  }

  val minTop = topInset + Math.round(72 * density).toInt()
  var avatarTop = contentCenterY - Math.round(avatarHeight / 2.0).toInt()
  if (avatarTop <= minTop) {
    avatarTop = minTop
  }

  val params = profile.getLayoutParams() as FrameLayout.LayoutParams
  params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
  params.topMargin = Math.round(avatarTop).toInt()
  profile.setLayoutParams(params)
}

/**
 * True only for an incoming one-to-one video call that is still ringing with the camera flag on.
 */
fun shouldStartPreAnswerPreview(): Boolean {
  return (
    !isGroupOverlay() &&
    Global.overlayMode == 2 &&
    Global.overlayStatus == "ringing" &&
    !Global.overlayIsCaller &&
    Global.cameraEnabled
  )
}

/**
 * A negative generation means an unconditional request, as from the default arguments. A null room
 * means the operation began before connecting and still owns the overlay only while no room has
 * connected since. Otherwise the same room object and room generation must still be current.
 */
fun ownsOverlayOperation(generation: Int, room: Room?, roomGeneration: Int): Boolean {
  if (generation < 0) {
    return true
  }
  if (!isCurrentCall(generation)) {
    return false
  }
  if (room == null) {
    return Global.room == null
  }
  return Global.room == room && Global.roomGeneration == roomGeneration
}

/**
 * Clears the Global preview slots synchronously so a new preview can start at once, then unbinds
 * and removes views on the UI thread.
 */
fun stopPreAnswerPreview(generation: Int = -1, room: Room? = null, roomGeneration: Int = -1) {
  if (!ownsOverlayOperation(generation, room, roomGeneration)) {
    return
  }
  val provider = Global.preAnswerPreviewProvider
  val view = Global.preAnswerPreviewView
  val container = Global.preAnswerPreviewContainerView
  Global.preAnswerPreviewView = null
  Global.preAnswerPreviewContainerView = null
  Global.preAnswerPreviewProvider = null
  Global.preAnswerPreviewStarting = false
  runOnUiThread(fun() {
    // By the time this runs the slot is null unless a new preview has started; the provider is
    // unbound only when no newer preview replaced this one.
    if ((Global.preAnswerPreviewView == null || Global.preAnswerPreviewView == view) && provider != null) {
      try {
        provider.unbindAll()
      } catch (e: Throwable) {
        Log.d(LOG_TAG, "pre_answer_preview_unbind_failed " + errorMessage(e))
      }
    }
    // The bordered container is removed when present; a bare preview view is removed only when no
    // container was recorded.
    if (container != null) {
      val parent = container.getParent()
      if (parent != null) {
        (parent as ViewGroup).removeView(container)
      }
    } else if (view != null) {
      val parent = view.getParent()
      if (parent != null) {
        (parent as ViewGroup).removeView(view)
      }
    }
  })
}

/**
 * Builds the invitation screen for an incoming group call: group title, inviter avatar and name,
 * an invite line, and on tall screens a row of up to five waiting invitees with their count. A key
 * built from locale, names, avatar and participant JSON skips the rebuild when nothing changed and
 * the view is already filled.
 */
fun rebuildGroupIncomingView() {
  val root = Global.groupIncomingView
  val activity = UTSAndroid.getUniActivity()
  if (root == null || activity == null) {
    return
  }
  val density = activity.resources.displayMetrics.density
  val participants = readGroupParticipantSnapshots()
  val incomingSnapshotKey = Global.overlayLocale + "|" + Global.overlayGroupName + "|" + Global.overlayPeerName + "|" + Global.overlayPeerAvatar + "|" + Global.overlayParticipantsJson
  if (Global.groupIncomingSnapshotKey == incomingSnapshotKey && root.childCount > 0) {
    return
  }
  Global.groupIncomingSnapshotKey = incomingSnapshotKey
  root.removeAllViews()
  val title = TextView(activity)
  title.setText(if (Global.overlayGroupName != "") Global.overlayGroupName else localizedText("group_call"))
  title.setTextColor(Color.WHITE)
  title.setTextSize(24.0f)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false))
  } else {
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
  }
  title.setGravity(Gravity.CENTER)
  title.setSingleLine(true)
  root.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
  val avatar = createCallAvatarView(activity, density)
  val avatarParams = LinearLayout.LayoutParams(Math.round((92.0f * density).toDouble()).toInt(), Math.round((92.0f * density).toDouble()).toInt())
  avatarParams.topMargin = Math.round((18.0f * density).toDouble()).toInt()
  avatarParams.gravity = Gravity.CENTER_HORIZONTAL
  root.addView(avatar, avatarParams)
  val peer = TextView(activity)
  peer.setText(if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("group"))
  peer.setTextColor(Color.WHITE)
  peer.setTextSize(18.0f)
  peer.setGravity(Gravity.CENTER)
  peer.setSingleLine(true)
  peer.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
  val peerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  peerParams.topMargin = Math.round((16.0f * density).toDouble()).toInt()
  root.addView(peer, peerParams)
  val subtitle = TextView(activity)
  subtitle.setText(localizedText("group_invite"))
  subtitle.setTextColor(Color.rgb(182, 186, 195))
  subtitle.setTextSize(16.0f)
  subtitle.setGravity(Gravity.CENTER)
  val subtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  subtitleParams.topMargin = Math.round((8.0f * density).toDouble()).toInt()
  root.addView(subtitle, subtitleParams)
  val screenHeight = activity.resources.displayMetrics.heightPixels
  // Screens at most 600 dp tall skip the waiting list. Example: density 2.75 and 1600 px height is
  // under 1650 px, so only the header part is shown.
  if (screenHeight <= Math.round((600.0f * density).toDouble()).toInt()) {
    return
  }
  var hasAcceptedOtherParticipant = false
  val waitingParticipants: UTSArray<UTSJSONObject> = utsArrayOf()
  // Collects up to five invited participants, skipping the initiator and the first one matching the displayed peer.
  for (snapshot in participants) {
    // Uses continue rather than break, so the remaining entries are read but never added once five
    // are collected.
    if (waitingParticipants.length.toInt() >= 5) {
      continue
    }
    val userId = snapshot.getString("userId", "")
    if (snapshot.getBoolean("isSelf", false) == true || userId == Global.localUserId) {
      continue
    }
    val isDisplayedPeer = snapshot.getString("nickname", "") == Global.overlayPeerName && snapshot.getString("avatar", "") == Global.overlayPeerAvatar
    // The flag is also set by an initiator entry, so once an initiator has been skipped, a later
    // entry matching the displayed peer is kept.
    if (snapshot.getBoolean("isInitiator", false) == true || (!hasAcceptedOtherParticipant && isDisplayedPeer)) {
      hasAcceptedOtherParticipant = true
      continue
    }
    // Only participants still in the "invited" status count as waiting; joined ones are left out.
    if (snapshot.getString("status", "") == "invited") {
      waitingParticipants.push(snapshot)
    }
  }
  if (waitingParticipants.length == 0) {
    return
  }
  val waitingTitle = TextView(activity)
  waitingTitle.setText(localizedText("group_others"))
  waitingTitle.setTextColor(Color.rgb(182, 186, 195))
  waitingTitle.setTextSize(14.0f)
  waitingTitle.setGravity(Gravity.CENTER)
  val waitingTitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  waitingTitleParams.topMargin = Math.round((26.0f * density).toDouble()).toInt()
  root.addView(waitingTitle, waitingTitleParams)
  val avatarRow = LinearLayout(activity)
  avatarRow.setOrientation(LinearLayout.HORIZONTAL)
  avatarRow.setGravity(Gravity.CENTER)
  waitingParticipants.forEach({ snapshot, index ->
    val view = createGroupIncomingAvatarView(activity, snapshot, density)
    val viewParams = LinearLayout.LayoutParams(Math.round((48.0f * density).toDouble()).toInt(), Math.round((48.0f * density).toDouble()).toInt())
    if (index.toInt() > 0) {
      viewParams.leftMargin = Math.round((12.0f * density).toDouble()).toInt()
    }
    avatarRow.addView(view, viewParams)
  })
  val avatarRowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round((48.0f * density).toDouble()).toInt())
  avatarRowParams.topMargin = Math.round((12.0f * density).toDouble()).toInt()
  root.addView(avatarRow, avatarRowParams)
  val waitingText = TextView(activity)
  waitingText.setText(localizedGroupWaitingCount(waitingParticipants.length.toInt()))
  waitingText.setTextColor(Color.rgb(182, 186, 195))
  waitingText.setTextSize(13.0f)
  waitingText.setGravity(Gravity.CENTER)
  val waitingTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  waitingTextParams.topMargin = Math.round((12.0f * density).toDouble()).toInt()
  root.addView(waitingText, waitingTextParams)
}

/**
 * The Global group arrays are parallel, with index i of each describing the i-th tile. Each
 * renderer is removed from the track at the same index and released, then all arrays and the grid
 * key are reset so the next rebuildGroupGrid starts from scratch.
 */
fun releaseGroupParticipantRenderers() {
  Global.groupParticipantRenderers.forEach({ renderer, index ->
    val track = Global.groupParticipantTracks[index] as VideoTrack?
    if (track != null) {
      track.removeRenderer(renderer)
    }
    renderer.release()
  })
  Global.groupParticipantIds = utsArrayOf()
  Global.groupParticipantRenderers = utsArrayOf()
  Global.groupParticipantTracks = utsArrayOf()
  Global.groupParticipantTileViews = utsArrayOf()
  Global.groupParticipantAvatarViews = utsArrayOf()
  Global.groupParticipantMicrophoneViews = utsArrayOf()
  Global.groupParticipantStatusViews = utsArrayOf()
  Global.groupGridSnapshotKey = ""
}

/**
 * The local user's track goes through readLocalVideoTrack, which returns null while the camera
 * flag is off; remote users are matched by identity.
 */
fun readGroupParticipantVideoTrack(room: Room, participantId: String): VideoTrack? {
  if (participantId == Global.localUserId) {
    return readLocalVideoTrack(room)
  }
  for (entry in room.remoteParticipants.entries) {
    if (entry.key.value == participantId) {
      return readFirstVideoTrackFromParticipant(entry.value)
    }
  }
  return null
}

/**
 * Rounded-square avatar for a grid tile; without a readable image it shows the first character of
 * the nickname, the user id, or the localized group word.
 */
fun createGroupParticipantAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View {
  val displayName = snapshot.getString("nickname", snapshot.getString("userId", "")) ?: ""
  val avatarBitmap = readAvatarBitmap(activity, snapshot.getString("avatar", "") ?: "")
  val radius = 10.0f * density
  if (avatarBitmap != null) {
    val image = ImageView(activity)
    image.setImageBitmap(avatarBitmap)
    image.setScaleType(ImageView.ScaleType.CENTER_CROP)
    image.setBackground(createRoundedDrawable(Color.argb(0xff, 0xee, 0xee, 0xe8), radius))
    image.setClipToOutline(true)
    return image
  }
  val text = TextView(activity)
  text.setText(if (displayName != "") displayName.substring(0 as Number, 1 as Number) else localizedText("group").substring(0 as Number, 1 as Number))
  text.setTextColor(Color.WHITE)
  text.setTextSize(30.0f)
  text.setGravity(Gravity.CENTER)
  text.setBackground(createRoundedDrawable(Color.argb(180, 55, 62, 72), radius))
  text.setClipToOutline(true)
  return text
}

/**
 * Updates existing tiles in place and returns false to force a full rebuild when any parallel
 * array length or the user order no longer matches the snapshots. A renderer moves between tracks
 * only when the track object changes, so repeated syncs do not add it twice.
 */
fun refreshGroupParticipantTiles(room: Room, snapshots: UTSArray<UTSJSONObject>): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    return false
  }
  val density = activity.resources.displayMetrics.density
  if (Global.groupParticipantIds.length != snapshots.length || Global.groupParticipantRenderers.length != snapshots.length || Global.groupParticipantTileViews.length != snapshots.length || Global.groupParticipantAvatarViews.length != snapshots.length || Global.groupParticipantMicrophoneViews.length != snapshots.length || Global.groupParticipantStatusViews.length != snapshots.length) {
    return false
  }
  for (index in snapshots.indices) {
    val snapshot = snapshots[index]
    val userId = snapshot.getString("userId", "") ?: ""
    if (Global.groupParticipantIds[index] != userId) {
      return false
    }
    val renderer = Global.groupParticipantRenderers[index]
    val previousTrack = Global.groupParticipantTracks[index] as VideoTrack?
    val videoTrack = readGroupParticipantVideoTrack(room, userId)
    if (previousTrack != videoTrack) {
      if (previousTrack != null) {
        previousTrack.removeRenderer(renderer)
      }
      if (videoTrack != null) {
        videoTrack.addRenderer(renderer)
      }
      Global.groupParticipantTracks[index] = videoTrack
    }
    // Video and avatar are mutually exclusive: a tile shows its renderer when a track exists and
    // the avatar otherwise.
    renderer.setVisibility(if (videoTrack == null) View.GONE else View.VISIBLE)
    Global.groupParticipantAvatarViews[index].setVisibility(if (videoTrack == null) View.VISIBLE else View.GONE)
    Global.groupParticipantTileViews[index].setBackground(createGroupParticipantBackground(snapshot.getBoolean("speaking", false) == true, density))
    // Microphone enabled defaults to true, so the muted icon appears only when a snapshot says
    // false.
    Global.groupParticipantMicrophoneViews[index].setVisibility(if (snapshot.getBoolean("microphoneEnabled", true) == true) View.GONE else View.VISIBLE)
    val isInvited = snapshot.getString("status", "") == "invited"
    Global.groupParticipantStatusViews[index].setText(if (isInvited) localizedText("waiting_answer") else "")
    Global.groupParticipantStatusViews[index].setVisibility(if (isInvited) View.VISIBLE else View.GONE)
  }
  return true
}

/**
 * Appends one entry to each parallel array in the order refreshGroupParticipantTiles reads them.
 * Without a room no renderer or track entry is pushed, so the arrays differ in length and the next
 * refresh falls back to a full rebuild. The local user's video is mirrored.
 */
fun createGroupParticipantTile(activity: Activity, room: Room?, snapshot: UTSJSONObject, density: Float): FrameLayout {
  val userId = snapshot.getString("userId", "") ?: ""
  val displayName = snapshot.getString("nickname", userId) ?: userId
  val speaking = snapshot.getBoolean("speaking", false) == true
  val tile = FrameLayout(activity)
  tile.setBackground(createGroupParticipantBackground(speaking, density))
  tile.setClipToOutline(true)
  Global.groupParticipantIds.push(userId)
  Global.groupParticipantTileViews.push(tile)
  var hasVideo = false
  if (room != null) {
    val renderer = TextureViewRenderer(activity)
    room.initVideoRenderer(renderer)
    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    renderer.setMirror(userId == Global.localUserId)
    val videoTrack = readGroupParticipantVideoTrack(room, userId)
    if (videoTrack != null) {
      videoTrack.addRenderer(renderer)
      renderer.setVisibility(View.VISIBLE)
      hasVideo = true
    } else {
      renderer.setVisibility(View.GONE)
    }
    // Renderer and track are pushed together so their indexes stay aligned with the tile at the
    // same index.
    Global.groupParticipantRenderers.push(renderer)
    Global.groupParticipantTracks.push(videoTrack)
    tile.addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }
  val avatar = createGroupParticipantAvatarView(activity, snapshot, density)
  avatar.setVisibility(if (hasVideo) View.GONE else View.VISIBLE)
  val avatarSize = Math.round(72.0f * density).toInt()
  val avatarParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
  avatarParams.gravity = Gravity.CENTER
  tile.addView(avatar, avatarParams)
  Global.groupParticipantAvatarViews.push(avatar)
  val nameLabel = TextView(activity)
  nameLabel.setText(displayName)
  nameLabel.setTextColor(Color.WHITE)
  nameLabel.setTextSize(13.0f)
  nameLabel.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
  // The right padding keeps the name clear of the muted-microphone icon in the bottom-right
  // corner.
  nameLabel.setPadding(Math.round((10.0f * density).toDouble()).toInt(), 0, Math.round((34.0f * density).toDouble()).toInt(), 0)
  nameLabel.setBackgroundColor(Color.argb(96, 0, 0, 0))
  val nameParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round((32.0f * density).toDouble()).toInt())
  nameParams.gravity = Gravity.BOTTOM
  tile.addView(nameLabel, nameParams)
  val microphoneMuted = snapshot.getBoolean("microphoneEnabled", true) != true
  val microphoneIcon = ImageView(activity)
  microphoneIcon.setScaleType(ImageView.ScaleType.FIT_CENTER)
  setCallIcon(activity, microphoneIcon, "icon_video_chat_mic_close.png")
  microphoneIcon.setVisibility(if (microphoneMuted) View.VISIBLE else View.GONE)
  val microphoneSize = Math.round(16.0f * density).toInt()
  val microphoneParams = FrameLayout.LayoutParams(microphoneSize, microphoneSize)
  microphoneParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
  microphoneParams.rightMargin = Math.round((10.0f * density).toDouble()).toInt()
  microphoneParams.bottomMargin = Math.round((8.0f * density).toDouble()).toInt()
  tile.addView(microphoneIcon, microphoneParams)
  Global.groupParticipantMicrophoneViews.push(microphoneIcon)
  val isInvited = snapshot.getString("status", "") == "invited"
  val statusLabel = TextView(activity)
  statusLabel.setText(if (isInvited) localizedText("waiting_answer") else "")
  statusLabel.setTextColor(Color.WHITE)
  statusLabel.setTextSize(12.0f)
  statusLabel.setGravity(Gravity.CENTER)
  statusLabel.setPadding(Math.round((8.0f * density).toDouble()).toInt(), 0, Math.round((8.0f * density).toDouble()).toInt(), 0)
  statusLabel.setBackground(createRoundedDrawable(Color.argb(148, 0, 0, 0), Math.round((10.0f * density).toDouble()).toFloat()))
  statusLabel.setVisibility(if (isInvited) View.VISIBLE else View.GONE)
  val statusParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Math.round((24.0f * density).toDouble()).toInt())
  statusParams.gravity = Gravity.TOP or Gravity.RIGHT
  statusParams.topMargin = Math.round((8.0f * density).toDouble()).toInt()
  statusParams.rightMargin = Math.round((8.0f * density).toDouble()).toInt()
  tile.addView(statusLabel, statusParams)
  Global.groupParticipantStatusViews.push(statusLabel)
  return tile
}

// Rebuilds the group participant grid and syncs remote track state
// (connections, camera, microphone and speaking) into events.

fun rebuildGroupGrid(room: Room?){
	val gridView = Global.groupGridView;
	val activity = UTSAndroid.getUniActivity();
	if(gridView == null || activity == null){
		return;
	}
	val displayMetrics = activity.getResources().getDisplayMetrics();
	val density = displayMetrics.density;
	val snapshots = readGroupParticipantSnapshots();
	// The key covers only user id, nickname and avatar per participant; speaking, microphone and
	// status changes go through the in-place tile refresh.
	val snapshotKeyParts : UTSArray<String> = UTSArray()
	var snapshotIndex: Number = 0;
	while(snapshotIndex < snapshots.length){
		val snapshot = snapshots[snapshotIndex];
		val snapshotUserId = snapshot.getString("userId", "");
		val snapshotNickname = snapshot.getString("nickname", "");
		val snapshotAvatar = snapshot.getString("avatar", "");
		snapshotKeyParts.push(snapshotUserId + "|" + snapshotNickname + "|" + snapshotAvatar)
		snapshotIndex = snapshotIndex + 1;
	}
	val snapshotKey = JSON.stringify(snapshotKeyParts);
	// The fast path needs a room and an unchanged roster; a failed in-place refresh still falls
	// through to the full rebuild.
	if(room != null &&
		Global.groupGridSnapshotKey == snapshotKey &&
		refreshGroupParticipantTiles(room, snapshots)
	){
		return;
	}
	releaseGroupParticipantRenderers();
	gridView.removeAllViews();
	val count = snapshots.length;
	// An empty roster still records its key, so later passes with a room take the fast path
	// instead of clearing the grid again.
	if(count == 0){
		Global.groupGridSnapshotKey = snapshotKey;
		return;
	}
	// One column for a single participant, two for up to four, three beyond that. Example: 5
	// participants give 3 columns and ceil(5 / 3) = 2 rows.
	val columns = if (count == 1){
		1
	} else {
		if (count <= 4){
			2
		} else {
			3
		}
	};
	val rows = Math.max(1, Math.ceil(count / columns)).toInt();
	val horizontalPadding = Math.round(12 * density).toInt();
	val verticalPadding = Math.round(8 * density).toInt();
	val gap = Math.round(8 * density).toInt();
	gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
	gridView.setGravity(Gravity.CENTER);
	// Before the grid is laid out its size reads 0, so screen width and an estimated height are
	// used instead.
	var availableWidth = if (gridView.getWidth() > 0){
		gridView.getWidth()
	} else {
		displayMetrics.widthPixels
	};
	// Height used while the grid has not been measured yet: screen minus system bars and a fixed reserved area.
	val fallbackHeight = Math.max(1, displayMetrics.heightPixels - systemBarInsetTop(activity) - systemBarInsetBottom(activity) - Math.round(296 * density).toInt()).toInt();
	var availableHeight = if (gridView.getHeight() > 0){
		gridView.getHeight()
	} else {
		fallbackHeight
	};
	availableWidth = Math.max(1, availableWidth - horizontalPadding * 2).toInt();
	availableHeight = Math.max(1, availableHeight - verticalPadding * 2).toInt();
	// Example with density 3, width 1080: padding 36 px per side leaves 1008, gap 24, two columns
	// give floor((1008 − 24) / 2) = 492 px per tile.
	var tileWidth = Math.max(1, Math.floor((availableWidth - (columns - 1) * gap) / columns)).toInt();
	val verticalSpaceTileHeight = Math.max(
		1,
		Math.floor((availableHeight - gap * (rows - 1)) / rows)
	).toInt();
	// Height is capped by a 330 dp single tile or 1.2 × width, and by the space per row. Example
	// with 4 tiles, fallback height 2400 − 90 − 60 − 888 = 1362, minus padding 1314, per row
	// floor((1314 − 24) / 2) = 645: the cap is 590.
	var tileHeight = Math.max(
		1,
		Math.min(
			if (count == 1){
				Math.round(330 * density).toInt()
			} else {
				Math.round(tileWidth * 1.2).toInt()
			},
			Math.max(verticalSpaceTileHeight)
		)
	).toInt();
	var rowIndex: Number = 0;
	while(rowIndex < rows){
		val rowLayout = LinearLayout(activity);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER);
		val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight);
		// Every row except the last gets the gap below it.
		if(rowIndex < rows - 1){
			rowParams.bottomMargin = gap;
		}
		gridView.addView(rowLayout, rowParams);
		val startIndex = rowIndex * columns;
		val countInRow = Math.min(columns, count - startIndex).toInt();
		var columnIndex: Number = 0;
		while(columnIndex < countInRow){
			val sourceIndex = rowIndex * columns + columnIndex;
			val itemParams = LinearLayout.LayoutParams(tileWidth, tileHeight);
			// The gap is split floor on the left and ceil on the right, so neighbours together get
			// the full gap. Example: gap 25 gives 12 + 13 px.
			if(columnIndex > 0){
				itemParams.leftMargin = Math.floor(gap / 2).toInt();
			}
			if(columnIndex < countInRow - 1){
				itemParams.rightMargin = Math.ceil(gap / 2.0).toInt();
			}
			val tileSnapshot = snapshots[sourceIndex];
			val tile = createGroupParticipantTile(activity, room, tileSnapshot, density);
			rowLayout.addView(tile, itemParams);
			columnIndex = columnIndex + 1;
		}
		rowIndex = rowIndex + 1;
	}
	Global.groupGridSnapshotKey = snapshotKey;
}

/**
 * Builds current lists of remote participants, cameras, unmuted microphones and speakers, diffs
 * them against the lists from the previous pass, and emits one event per change. Camera and
 * microphone closed events are limited to participants still present, so leaving is reported only
 * as a disconnect. Afterwards the minimized tile or the grid is refreshed.
 */
@Suppress("DEPRECATION")
fun syncGroupVideoTracks(){
	val room = Global.room;
	if(room == null || !isGroupOverlay()){
		return;
	}
	val currentIds : UTSArray<String> = UTSArray()
	val currentCameraIds : UTSArray<String> = UTSArray()
	val currentSpeakingIds : UTSArray<String> = UTSArray()
	val currentMicrophoneIds : UTSArray<String> = UTSArray()
	// The local user appears only in the speaking list, never in the connected, camera or
	// microphone lists.
	if(Global.localUserId != "" && room.localParticipant.isSpeaking){
		currentSpeakingIds.push(Global.localUserId);
	}
	for((participantKey, participant) in room.remoteParticipants) {
		val remoteUserId = participantKey.value;
		if(remoteUserId == "" || remoteUserId == Global.localUserId){
			continue;
		}
		currentIds.push(remoteUserId);
		if(participant.isSpeaking){
			currentSpeakingIds.push(remoteUserId);
		}
		val microphonePublication = participant.getTrackPublication(Track.Source.MICROPHONE);
		// A microphone counts as open when its publication exists and is not muted; no publication
		// counts as closed.
		if(microphonePublication != null && !microphonePublication.muted){
			currentMicrophoneIds.push(remoteUserId);
		}
		val participantVideoTrack = readFirstVideoTrackFromParticipant(participant);
		if(participantVideoTrack != null){
			currentCameraIds.push(remoteUserId);
		}
	}
	for(remoteUserId in currentIds){
		if(Global.groupConnectedParticipantIds.indexOf(remoteUserId) < 0){
			emitEvent("participant_connected", "", remoteUserId);
		}
	}
	for(remoteUserId in Global.groupConnectedParticipantIds){
		if(currentIds.indexOf(remoteUserId) < 0){
			emitEvent("participant_disconnected", "", remoteUserId);
		}
	}
	for(remoteUserId in currentCameraIds){
		if(Global.groupCameraEnabledIds.indexOf(remoteUserId) < 0){
			emitEvent("remote_video_ready", "", remoteUserId, "", true);
		}
	}
	for(remoteUserId in Global.groupCameraEnabledIds){
		if(currentCameraIds.indexOf(remoteUserId) < 0 && currentIds.indexOf(remoteUserId) >= 0){
			emitEvent("remote_camera_closed", "", remoteUserId, "", false);
		}
	}
	Global.groupConnectedParticipantIds = currentIds;
	Global.groupCameraEnabledIds = currentCameraIds;
	for(remoteUserId in currentMicrophoneIds){
		if(Global.groupMicrophoneEnabledIds.indexOf(remoteUserId) < 0){
			emitEvent("remote_microphone_open", "", remoteUserId, "", true);
		}
	}
	for(remoteUserId in Global.groupMicrophoneEnabledIds){
		if(currentMicrophoneIds.indexOf(remoteUserId) < 0 && currentIds.indexOf(remoteUserId) >= 0){
			emitEvent("remote_microphone_closed", "", remoteUserId, "", false);
		}
	}
	Global.groupMicrophoneEnabledIds = currentMicrophoneIds;
	val nextSpeakingState = JSON.stringify(currentSpeakingIds);
	val previousSpeakingState = JSON.stringify(Global.groupSpeakingIds);
	// Compared as JSON text, so a different order counts as a change. Example: [a,b] then [b,a]
	// emits active_speakers_changed.
	if(nextSpeakingState != previousSpeakingState){
		Global.groupSpeakingIds = currentSpeakingIds;
		emitEvent("active_speakers_changed", "", "", JSON.stringify(currentSpeakingIds));
	}
	// While the overlay is hidden no grid is drawn; a video call only retargets the minimized
	// tile.
	if(Global.overlaySuppressed){
		if(Global.overlayMode == 2){
			refreshMinimizedVideoRenderer(room);
		}
		return;
	}
	runOnUiThread(fun(){
		// Checked again because a hide may have run after this block was posted.
		if(Global.overlaySuppressed){
			return;
		}
		rebuildGroupGrid(room);
	});
}

/**
 * 创建或重建原生视频层
 *
 * 这里按通话类型构造基础骨架
 */
fun ensureVideoLayer(room: Room?): Boolean {
	// Showing the full layer removes the minimized tile; while hidden the tile is left alone.
	if (!Global.overlaySuppressed) {
		releaseMinimizedVideoLayerNow()
	}
	if (Global.videoLayer != null) {
		// An existing layer is reused when there is no room to attach, for groups, or when both
		// renderers exist. A one-to-one video layer built before connecting lacks renderers, so it
		// is removed and rebuilt once ensureVideoLayer is called with the room, as
		// refreshVideoRenderers does.
		if (room == null || isGroupOverlay() || (Global.mainRenderer != null && Global.pipRenderer != null)) {
			Global.videoLayer!!.visibility = View.VISIBLE
			Global.videoLayer!!.elevation = 10000f
			Global.videoLayer!!.translationZ = 10000f
			Global.videoLayer!!.bringToFront()
			if (isGroupOverlay()) {
				rebuildGroupGrid(room)
			}
			refreshCallOverlayUi()
			// The ready event fires once per layer lifetime; detachLiveKitVideoRenderers clears
			// the flag so the next layer reports again.
			if (!Global.videoLayerReadyEmitted) {
				Global.videoLayerReadyEmitted = true
				emitEvent("video_layer_ready")
			}
			return true
		}
		val oldLayerParent = Global.videoLayer!!.parent
		if (oldLayerParent != null) {
			(oldLayerParent as ViewGroup).removeView(Global.videoLayer!!)
		}
		Global.videoLayer = null
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	val density = activity.resources.displayMetrics.density
	val topInset = systemBarInsetTop(activity)
	val bottomInset = systemBarInsetBottom(activity)
	val previewWidth = Math.round(100f * density).toInt()
	val previewHeight = Math.round(200f * density).toInt()
	val headerHeight = Math.round(60f * density).toInt()
	val headerContentTop = headerHeight + topInset
	val previewGap = Math.round(10f * density).toInt()
	// The layer is added to the activity's content root; elevation and translationZ of 10000 keep
	// it above page content.
	val contentRoot = activity.findViewById<View?>(android.R.id.content) as ViewGroup
	val layer = FrameLayout(activity)
	layer.isClickable = true
	layer.isFocusable = false
	layer.elevation = 10000f
	layer.translationZ = 10000f
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		layer.background = createVerticalGradientDrawable(Color.rgb(27, 41, 64), Color.rgb(16, 26, 43))
	} else {
		if (!isGroupOverlay()) {
			layer.setBackgroundColor(Color.rgb(16, 26, 43))
		} else {
			layer.setBackgroundColor(Color.BLACK)
		}
	}
	var mainRenderer: TextureViewRenderer? = null
	var pipRenderer: TextureViewRenderer? = null
	var pipContainer: FrameLayout? = null
	// Renderers exist only for one-to-one video calls with a room. The main renderer fills the
	// layer; the picture-in-picture renderer sits in a 100 × 200 dp white-bordered box at the top
	// right, hidden until a track is attached.
	if (room != null && Global.overlayMode == 2 && !isGroupOverlay()) {
		mainRenderer = TextureViewRenderer(activity)
		room.initVideoRenderer(mainRenderer)
		mainRenderer.setMirror(false)
		mainRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		mainRenderer.isClickable = false
		mainRenderer.isFocusable = false
		pipRenderer = TextureViewRenderer(activity)
		room.initVideoRenderer(pipRenderer)
		// 点击 pip 触发切流到主屏
		pipRenderer.setMirror(true)
		pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		// The tap target starts enabled only for an accepted call; the listener checks again
		// because the status can change later, and refreshCallOverlayUi keeps the clickable flag
		// in step.
		pipRenderer.isClickable = Global.overlayStatus == "accepted"
		pipRenderer.isFocusable = false
		pipRenderer.visibility = View.GONE
		val innerPadding = Math.round(2f * density).toInt()
		pipRenderer.setOnClickListener(View.OnClickListener {
			if (Global.overlayStatus != "accepted") {
				return@OnClickListener
			}
			emitNativeUiEvent("native_ui_swap_video", Global.overlayCallId)
		})
		val mainParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		mainParams.topMargin = 0
		mainParams.bottomMargin = 0
		layer.addView(mainRenderer, mainParams)
		val pipParams = FrameLayout.LayoutParams(previewWidth, previewHeight)
		pipParams.gravity = Gravity.TOP or Gravity.RIGHT
		pipParams.topMargin = headerContentTop
		pipParams.rightMargin = previewGap
		pipContainer = FrameLayout(activity)
		pipContainer.setBackgroundColor(Color.WHITE)
		pipContainer.visibility = View.GONE
		val pipRendererParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		pipRendererParams.leftMargin = innerPadding
		pipRendererParams.topMargin = innerPadding
		pipRendererParams.rightMargin = innerPadding
		pipRendererParams.bottomMargin = innerPadding
		pipContainer.addView(pipRenderer, pipRendererParams)
		layer.addView(pipContainer, pipParams)
	}
	// Top shade for one-to-one video, so the header stays readable over bright video.
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		val topShade = View(activity)
		val topShadeHeight = Math.round(60f * density).toInt() + topInset
		topShade.background = createVerticalGradientDrawable(Color.argb(102, 0, 0, 0), Color.argb(0, 0, 0, 0))
		val topShadeParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topShadeHeight)
		topShadeParams.gravity = Gravity.TOP
		layer.addView(topShade, topShadeParams)
	}
	var groupGridView: LinearLayout? = null
	// The grid sits between the header and the 236 dp group control area. Global.groupGridView is
	// set before rebuildGroupGrid because that function reads the slot.
	if (isGroupOverlay()) {
		val gridHeader = Math.round(60f * density).toInt() + topInset
		groupGridView = LinearLayout(activity)
		groupGridView.orientation = LinearLayout.VERTICAL
		val gridParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		// 顶部间隙（顶栏 + 间隙）
		gridParams.topMargin = gridHeader
		// 底部保留空间，避免压到群控制栏
		gridParams.bottomMargin = Math.round(236f * density).toInt() + bottomInset
		layer.addView(groupGridView, gridParams)
		Global.groupGridView = groupGridView
		rebuildGroupGrid(room)
	}
	var groupIncomingView: LinearLayout? = null
	if (isGroupOverlay()) {
		groupIncomingView = LinearLayout(activity)
		groupIncomingView.orientation = LinearLayout.VERTICAL
		groupIncomingView.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
		// Visible only for a ringing incoming group call; refreshCallOverlayUi switches it as the
		// status changes.
		groupIncomingView.visibility = if (isGroupIncomingOverlay()) View.VISIBLE else View.GONE
		val isPortrait = activity.resources.displayMetrics.heightPixels >= activity.resources.displayMetrics.widthPixels
		val groupIncomingParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		// 左右留白
		groupIncomingParams.leftMargin = Math.round(24f * density).toInt()
		groupIncomingParams.rightMargin = Math.round(24f * density).toInt()
		// Portrait screens get 54 dp top and 160 dp bottom margins, landscape 12 dp and 112 dp,
		// each plus the system bar inset.
		groupIncomingParams.topMargin = Math.round((if (isPortrait) 54f else 12f) * density).toInt() + topInset
		groupIncomingParams.bottomMargin = Math.round((if (isPortrait) 160f else 112f) * density).toInt() + bottomInset
		layer.addView(groupIncomingView, groupIncomingParams)
		// Set before rebuildGroupIncomingView for the same reason as the grid: it reads the Global
		// slot.
		Global.groupIncomingView = groupIncomingView
		rebuildGroupIncomingView()
	}
	val headerTitle = TextView(activity)
	headerTitle.text = overlayHeaderTitle()
	headerTitle.setTextColor(Color.WHITE)
	headerTitle.textSize = 17f
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		headerTitle.typeface = Typeface.create(Typeface.DEFAULT, 600, false)
	} else {
		headerTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
	}
	headerTitle.gravity = Gravity.CENTER
	headerTitle.isSingleLine = true
	val headerTitleParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(26f * density).toInt())
	headerTitleParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	headerTitleParams.leftMargin = Math.round(56f * density).toInt()
	// 标题左右留白
	headerTitleParams.rightMargin = Math.round(56f * density).toInt()
	headerTitleParams.topMargin = topInset + Math.round(6f * density).toInt()
	layer.addView(headerTitle, headerTitleParams)
	val durationText = TextView(activity)
	// This view shows the status text while ringing or connecting and the duration once accepted.
	durationText.text = overlayStatusText()
	durationText.setTextColor(Color.rgb(182, 186, 195))
	durationText.textSize = 14f
	durationText.gravity = Gravity.CENTER
	durationText.setBackgroundColor(Color.TRANSPARENT)
	val durationParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(24f * density).toInt())
	durationParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	durationParams.leftMargin = Math.round(56f * density).toInt()
	durationParams.rightMargin = Math.round(56f * density).toInt()
	durationParams.topMargin = Math.round(32f * density).toInt() + topInset
	layer.addView(durationText, durationParams)
	val callProfile = createCallProfile(activity, density)
	val profileParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(130f * density).toInt())
	profileParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	profileParams.topMargin = Math.round(72f * density).toInt() + topInset
	layer.addView(callProfile, profileParams)
	// The profile starts at a fixed margin and is then moved to its computed position.
	positionCallProfile(activity, callProfile)
	val minimizeButton = createTopIconButton(activity, "icon_video_chat_small.png", "native_ui_minimize", density)
	val minimizeSize = Math.round(48f * density).toInt()
	val minimizeParams = FrameLayout.LayoutParams(minimizeSize, minimizeSize)
	minimizeParams.gravity = Gravity.TOP or Gravity.LEFT
	minimizeParams.leftMargin = Math.round(8f * density).toInt()
	minimizeParams.topMargin = Math.round(6f * density).toInt() + topInset
	layer.addView(minimizeButton, minimizeParams)
	// The invite button starts hidden; refreshCallOverlayUi shows it when inviting is allowed and
	// the call has not failed.
	if (isGroupOverlay()) {
		val inviteButton = TextView(activity)
		inviteButton.text = "＋"
		inviteButton.setTextColor(Color.WHITE)
		inviteButton.textSize = 32f
		inviteButton.gravity = Gravity.CENTER
		inviteButton.visibility = View.GONE
		inviteButton.setOnClickListener(View.OnClickListener { emitNativeUiEvent("native_ui_invite", Global.overlayCallId) })
		val inviteParams = FrameLayout.LayoutParams(Math.round(48f * density).toInt(), Math.round(48f * density).toInt())
		inviteParams.gravity = Gravity.TOP or Gravity.RIGHT
		inviteParams.rightMargin = Math.round(8f * density).toInt()
		inviteParams.topMargin = topInset + Math.round(6f * density).toInt()
		layer.addView(inviteButton, inviteParams)
		Global.inviteButtonView = inviteButton
	}
	// Container for both control rows. Global.bottomControlsView later holds the inner
	// controlsView row, not this container.
	val bottomControlsView = FrameLayout(activity)
	bottomControlsView.isClickable = false
	bottomControlsView.isFocusable = false
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		bottomControlsView.background = createVerticalGradientDrawable(Color.argb(0, 0, 0, 0), Color.argb(102, 0, 0, 0))
	} else if (Global.overlayMode == 2) {
		bottomControlsView.setBackgroundColor(Color.argb(64, 0, 0, 0))
	} else {
		bottomControlsView.setBackgroundColor(Color.TRANSPARENT)
	}
	val bottomAreaHeight = Math.round((if (Global.overlayMode == 2) 300f else 200f) * density).toInt()
	// Group calls reserve 236 dp for controls; one-to-one calls 300 dp for video and 200 dp for
	// audio, plus the bottom inset.
	val bottomControlsParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (if (isGroupOverlay()) Math.round(236f * density).toInt() else bottomAreaHeight) + bottomInset)
	bottomControlsParams.gravity = Gravity.BOTTOM
	layer.addView(bottomControlsView, bottomControlsParams)
	val controlSize = Math.round(112f * density).toInt()
	val controlRowHeight = Math.round(98f * density).toInt()
	val videoToolsView = LinearLayout(activity)
	videoToolsView.orientation = LinearLayout.HORIZONTAL
	videoToolsView.gravity = Gravity.CENTER
	if (!isGroupOverlay()) {
		val controlPadding = Math.round(20f * density).toInt()
		videoToolsView.setPadding(controlPadding, 0, controlPadding, 0)
	}
	// Flip and camera controls are built for every call; refreshCallOverlayUi shows their row only
	// in video mode.
	val videoControls = _uA(
		createNativeCallControl(activity, localizedText("flip"), "chat_video_camera_flip.png", "native_ui_switch_camera", false, density),
		createNativeCallControl(activity, if (isGroupOverlay()) localizedText("camera_on") else localizedText("camera"), "chat_video_camera_open.png", "native_ui_toggle_camera", false, density)
	)
	for (controlView in videoControls) {
		// One-to-one calls share the width by equal weights; group calls use fixed 112 × 98 dp
		// controls with 18 dp side margins.
		val controlParams = if (isGroupOverlay()) LinearLayout.LayoutParams(controlSize, controlRowHeight) else LinearLayout.LayoutParams(0, Math.round(98f * density).toInt(), 1f)
		if (isGroupOverlay()) {
			controlParams.leftMargin = Math.round(18f * density).toInt()
			controlParams.rightMargin = Math.round(18f * density).toInt()
		}
		videoToolsView.addView(controlView, controlParams)
	}
	val videoToolsParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(98f * density).toInt())
	videoToolsParams.gravity = if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP
	if (isGroupOverlay()) {
		videoToolsParams.bottomMargin = Math.round(132f * density).toInt() + bottomInset
	} else {
		videoToolsParams.topMargin = Math.round(44f * density).toInt()
	}
	bottomControlsView.addView(videoToolsView, videoToolsParams)
	val controlsView = LinearLayout(activity)
	controlsView.orientation = LinearLayout.HORIZONTAL
	controlsView.gravity = Gravity.CENTER
	val normalControlsHeight = Math.round(108f * density).toInt()
	val controlsParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalControlsHeight)
	controlsParams.gravity = if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP
	if (isGroupOverlay()) {
		controlsParams.bottomMargin = Math.round(36f * density).toInt() + bottomInset
	} else {
		controlsParams.topMargin = Math.round((if (Global.overlayMode == 2) 154f else 44f) * density).toInt()
	}
	bottomControlsView.addView(controlsView, controlsParams)
	// Moves the picture-in-picture box to the end of the child order so it draws above the shade
	// and the control area added after it.
	if (pipContainer != null) {
		pipContainer.bringToFront()
	}
	contentRoot.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	layer.bringToFront()
	Global.videoLayer = layer
	Global.mainRenderer = mainRenderer
	Global.pipRenderer = pipRenderer
	Global.pipContainerView = pipContainer
	Global.groupGridView = groupGridView
	Global.groupIncomingView = groupIncomingView
	Global.headerTitleView = headerTitle
	Global.durationTextView = durationText
	// This layer has no separate status view; the duration view carries the status.
	Global.statusTextView = null
	Global.minimizeButtonView = minimizeButton
	Global.videoToolsView = videoToolsView
	Global.bottomControlsView = controlsView
	// Fills the control row and applies visibility for the current status.
	refreshCallOverlayUi()
	if (!Global.videoLayerReadyEmitted) {
		Global.videoLayerReadyEmitted = true
		emitEvent("video_layer_ready")
	}
	return true
}

/**
 * 视频相关 helper
 */
fun isCameraVideoPublication(publication: TrackPublication?): Boolean {
	if (publication == null) {
		return false
	}
	return publication.source == Track.Source.CAMERA || (publication.source == Track.Source.UNKNOWN && publication.kind == Track.Kind.VIDEO)
}

/**
 * A muted publication yields no track even when the track object is still there.
 */
fun readVideoTrackFromPublication(publication: TrackPublication?): VideoTrack? {
	if (publication == null) {
		return null
	}
	if (publication.muted) {
		return null
	}
	val publicationTrack = publication.track
	if (publicationTrack is VideoTrack) {
		return publicationTrack
	}
	return null
}

/**
 * Prefers the track carried by the pair and falls back to the publication's own track.
 */
fun readVideoTrackFromPair(pair: Pair<out TrackPublication, out Track?>?): VideoTrack? {
	if (pair == null) {
		return null
	}
	val publication = pair.first
	if (!isCameraVideoPublication(publication)) {
		return null
	}
	if (publication.muted) {
		return null
	}
	val track = pair.second
	if (track is VideoTrack) {
		return track
	}
	return readVideoTrackFromPublication(publication)
}

/**
 * Tries three lookups in turn: the participant's video publication pairs, the CAMERA publication,
 * then every publication, each with the camera and mute filters.
 */
fun readFirstVideoTrackFromParticipant(participant: Participant?): VideoTrack? {
	if (participant == null) {
		return null
	}
	val pairTracks = participant.videoTrackPublications
	for (pair in pairTracks) {
		val videoTrack = readVideoTrackFromPair(pair)
		if (videoTrack != null) {
			return videoTrack
		}
	}
	val cameraPublication = participant.getTrackPublication(Track.Source.CAMERA)
	val cameraTrack = readVideoTrackFromPublication(cameraPublication)
	if (cameraTrack != null) {
		return cameraTrack
	}
	val publications = participant.trackPublications.values
	for (publication in publications) {
		if (!isCameraVideoPublication(publication)) {
			continue
		}
		val videoTrack = readVideoTrackFromPublication(publication)
		if (videoTrack != null) {
			return videoTrack
		}
	}
	return null
}

// Top-level video and overlay helpers: reading the video tracks to show, attaching them to the
// main, picture-in-picture and minimized renderers, and syncing video state.

fun readLocalVideoTrack(room: Room): VideoTrack? {
	// While the camera flag is off the local track is treated as absent, even if one is still
	// published.
	if (!Global.cameraEnabled) {
		return null
	}
	return readFirstVideoTrackFromParticipant(room.localParticipant)
}

fun readRemoteVideoTrack(room: Room): VideoTrack? {
	// Returns the first remote participant with camera video, in the map's iteration order.
	for (entry in room.remoteParticipants) {
		val remoteTrack = readFirstVideoTrackFromParticipant(entry.value)
		if (remoteTrack != null) {
			return remoteTrack
		}
	}
	return null
}

/**
 * For groups, prefers the first speaking remote participant with video, then any connected one;
 * one-to-one calls, or groups with no match, use the first remote video.
 */
fun readMinimizedRemoteVideoTrack(room: Room): VideoTrack? {
	if (isGroupOverlay()) {
		for (participantId in Global.groupSpeakingIds) {
			if (participantId == Global.localUserId) {
				continue
			}
			val speakingTrack = readGroupParticipantVideoTrack(room, participantId)
			if (speakingTrack != null) {
				return speakingTrack
			}
		}
		for (participantId in Global.groupConnectedParticipantIds) {
			if (participantId == Global.localUserId) {
				continue
			}
			val connectedTrack = readGroupParticipantVideoTrack(room, participantId)
			if (connectedTrack != null) {
				return connectedTrack
			}
		}
	}
	return readRemoteVideoTrack(room)
}

/**
 * Detaches the track before releasing the renderer, removes the tile from its parent and clears
 * all four minimized slots.
 */
fun releaseMinimizedVideoLayerNow() {
	val renderer = Global.minimizedVideoRenderer
	val track = Global.minimizedVideoTrack
	if (renderer != null) {
		if (track != null) {
			track.removeRenderer(renderer)
		}
		renderer.release()
	}
	val layer = Global.minimizedVideoLayer
	if (layer != null && layer.parent != null) {
		(layer.parent as ViewGroup).removeView(layer)
	}
	Global.minimizedVideoLayer = null
	Global.minimizedVideoRenderer = null
	Global.minimizedVideoTrack = null
	Global.minimizedVideoFallbackView = null
}

/**
 * Shows the renderer when a track exists and the avatar otherwise. The renderer is added to a
 * track only when the track changes, so repeated refreshes do not attach it twice.
 */
fun attachMinimizedVideoTrack(track: VideoTrack?) {
	val renderer = Global.minimizedVideoRenderer ?: return
	val oldTrack = Global.minimizedVideoTrack
	if (oldTrack != null && oldTrack != track) {
		oldTrack.removeRenderer(renderer)
	}
	val fallback = Global.minimizedVideoFallbackView
	if (track == null) {
		renderer.visibility = View.GONE
		fallback?.visibility = View.VISIBLE
		Global.minimizedVideoTrack = null
		return
	}
	if (oldTrack != track) {
		track.addRenderer(renderer)
	}
	Global.minimizedVideoTrack = track
	renderer.setMirror(false)
	renderer.visibility = View.VISIBLE
	fallback?.visibility = View.GONE
}

// Shows the draggable minimized video tile in the top-right corner, creating it on first use.
fun ensureMinimizedVideoLayer(room: Room): Boolean {
	// The tile exists only while the overlay is hidden during a video call.
	if (!Global.overlaySuppressed || Global.overlayMode != 2) {
		return false
	}
	val existingLayer = Global.minimizedVideoLayer
	// An existing tile is only retargeted to the current track and raised.
	if (existingLayer != null) {
		attachMinimizedVideoTrack(readMinimizedRemoteVideoTrack(room))
		existingLayer.bringToFront()
		return true
	}
	val activity = UTSAndroid.getUniActivity() ?: return false
	val density = activity.resources.displayMetrics.density
	val tileWidth = Math.round(96 * density).toInt()
	val tileHeight = Math.round(144 * density).toInt()
	val margin = Math.round(12 * density).toInt()
	val topInset = systemBarInsetTop(activity)
	val bottomInset = systemBarInsetBottom(activity)
	val decor = activity.findViewById<View>(android.R.id.content) as ViewGroup
	val layer = FrameLayout(activity)
	layer.background = createRoundedDrawable(Color.rgb(27, 41, 64), Math.round(14 * density).toFloat())
	layer.clipToOutline = true
	layer.isClickable = true
	layer.isFocusable = true
	// Elevation 10010 places the tile above the 10000 used by the full layer.
	layer.elevation = 10010f
	layer.translationZ = 10010f
	layer.contentDescription = localizedText("video_title")
	val avatar = createCallAvatarView(activity, density)
	val avatarSize = Math.round(56 * density).toInt()
	val avatarParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
	avatarParams.gravity = Gravity.CENTER
	layer.addView(avatar, avatarParams)
	val renderer = TextureViewRenderer(activity)
	room.initVideoRenderer(renderer)
	renderer.setMirror(false)
	renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
	renderer.isClickable = false
	renderer.isFocusable = false
	renderer.visibility = View.GONE
	layer.addView(renderer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	val params = FrameLayout.LayoutParams(tileWidth, tileHeight)
	params.gravity = Gravity.TOP or Gravity.RIGHT
	params.topMargin = topInset + margin
	params.rightMargin = margin
	decor.addView(layer, params)
	val callId = Global.overlayCallId
	// A tap asks the scripts to restore the full screen; dragging is handled by
	// FloatingCallTouchListener, built with the margins, insets and tile size.
	layer.setOnClickListener {
		emitNativeUiEvent("native_ui_restore", callId)
	}
	val dragTouchListener = FloatingCallTouchListener(
		margin,
		topInset + margin,
		bottomInset + margin,
		tileWidth,
		tileHeight,
		density
	)
	layer.setOnTouchListener(dragTouchListener)
	Global.minimizedVideoLayer = layer
	Global.minimizedVideoRenderer = renderer
	Global.minimizedVideoFallbackView = avatar
	attachMinimizedVideoTrack(readMinimizedRemoteVideoTrack(room))
	layer.bringToFront()
	return true
}

/**
 * Captures the call and room now and, on the UI thread, acts only if both still own the overlay
 * and the overlay is still hidden in video mode.
 */
fun refreshMinimizedVideoRenderer(room: Room) {
	if (!Global.overlaySuppressed || Global.overlayMode != 2) {
		return
	}
	val generation = Global.callGeneration
	val roomGeneration = Global.roomGeneration
	runOnUiThread {
		if (!ownsOverlayOperation(generation, room, roomGeneration)) {
			return@runOnUiThread
		}
		if (!Global.overlaySuppressed || Global.overlayMode != 2) {
			return@runOnUiThread
		}
		ensureMinimizedVideoLayer(room)
	}
}

fun hasRemoteParticipants(room: Room): Boolean {
	return room.remoteParticipants.size > 0
}

/**
 * Logs and emits a track summary only when it differs from the last one. Example message:
 * "video_tracks_state local=1 remote=0 remotePresent=1 localPublications=1 remoteParticipants=1".
 * The enabled field is true when either track exists.
 */
fun emitVideoTrackState(
	room: Room,
	localTrack: VideoTrack?,
	remoteTrack: VideoTrack?,
	remotePresent: Boolean
) {
	val message = "video_tracks_state local=" +
		(if (localTrack != null) "1" else "0") +
		" remote=" +
		(if (remoteTrack != null) "1" else "0") +
		" remotePresent=" +
		(if (remotePresent) "1" else "0") +
		" localPublications=" +
		room.localParticipant.videoTrackPublications.size +
		" remoteParticipants=" +
		room.remoteParticipants.size
	if (message == Global.lastVideoTrackStateMessage) {
		return
	}
	Global.lastVideoTrackStateMessage = message
	Log.d(LOG_TAG, message)
	emitEvent("video_tracks_state", "", "", message, localTrack != null || remoteTrack != null)
}

/**
 * Swaps the main renderer from the old track to the new one only on change; null hides it.
 * Mirroring is applied every time because a swap can change which side is local.
 */
fun attachMainVideoTrack(track: VideoTrack?, mirror: Boolean) {
	val renderer = Global.mainRenderer ?: return
	if (Global.mainVideoTrack != null && Global.mainVideoTrack != track) {
		Global.mainVideoTrack?.removeRenderer(renderer)
	}
	if (track == null) {
		renderer.visibility = View.GONE
		Global.mainVideoTrack = null
		return
	}
	if (Global.mainVideoTrack != track) {
		track.addRenderer(renderer)
		Global.mainVideoTrack = track
	}
	renderer.setMirror(mirror)
	renderer.visibility = View.VISIBLE
}

/**
 * Same rules as the main renderer, and the bordered container is shown or hidden together with the
 * renderer.
 */
fun attachPipVideoTrack(track: VideoTrack?, mirror: Boolean) {
	val renderer = Global.pipRenderer ?: return
	val container = Global.pipContainerView
	if (Global.pipVideoTrack != null && Global.pipVideoTrack != track) {
		Global.pipVideoTrack?.removeRenderer(renderer)
	}
	if (track == null) {
		renderer.visibility = View.GONE
		container?.visibility = View.GONE
		Global.pipVideoTrack = null
		return
	}
	if (Global.pipVideoTrack != track) {
		track.addRenderer(renderer)
		Global.pipVideoTrack = track
	}
	renderer.setMirror(mirror)
	renderer.visibility = View.VISIBLE
	container?.visibility = View.VISIBLE
}

/**
 * Places the tracks captured by syncRoomVideoTracks. Remote only: main remote, no inset. Both:
 * remote in main unless swapped. Local only: main hidden, local in the inset. Neither: both
 * hidden. Local video is mirrored. Returns early outside video mode or without a room.
 */
fun refreshVideoRenderers() {
	val room = Global.room ?: return
	if (!Global.videoMode) {
		return
	}
	if (Global.overlaySuppressed) {
		// A hidden overlay only updates the minimized tile.
		refreshMinimizedVideoRenderer(room)
		return
	}
	val localTrack = Global.localVideoTrack
	val remoteTrack = Global.remoteVideoTrack
	runOnUiThread {
		if (Global.overlaySuppressed) {
			return@runOnUiThread
		}
		// May rebuild the layer so that it gains renderers after connecting.
		val layerAvailable = ensureVideoLayer(room)
		if (!layerAvailable) {
			return@runOnUiThread
		}
		if (remoteTrack != null) {
			if (Global.mainPaneLocal && localTrack != null) {
				attachMainVideoTrack(localTrack, true)
				attachPipVideoTrack(remoteTrack, false)
			} else {
				attachMainVideoTrack(remoteTrack, false)
				attachPipVideoTrack(localTrack, true)
			}
			return@runOnUiThread
		}
		if (localTrack != null) {
			attachMainVideoTrack(null, false)
			attachPipVideoTrack(localTrack, true)
			return@runOnUiThread
		}
		attachMainVideoTrack(null, false)
		attachPipVideoTrack(null, false)
	}
}

fun swapVideoPane(): Boolean {
	if (!Global.videoMode || Global.localVideoTrack == null || Global.remoteVideoTrack == null) {
		return false
	}
	// The flag survives refreshes and overlay updates of the same call; applyOverlayOptions resets
	// it only for a new call id.
	Global.mainPaneLocal = !Global.mainPaneLocal
	refreshVideoRenderers()
	emitEvent("video_pane_swapped", "", "", "", Global.mainPaneLocal)
	return true
}

/**
 * One sync pass: connection lifecycle first, which may tear the room down, then participants, then
 * video. Groups hand off to syncGroupVideoTracks. The new tracks are stored, rendered, and turned
 * into one-shot ready and closed events.
 */
fun syncRoomVideoTracks() {
	val room = Global.room ?: return
	if (!syncRoomConnectionLifecycle(room)) {
		return
	}
	syncRemoteParticipantLifecycle(room)
	if (!Global.videoMode) {
		return
	}
	if (isGroupOverlay()) {
		syncGroupVideoTracks()
		return
	}
	val localTrack = readLocalVideoTrack(room)
	// When the user picked the back camera before answering, the first sync moves the published
	// track to it once; a failure falls back to preferring the front camera.
	if (!Global.preferFrontCamera && !Global.cameraSwitchInitialized && localTrack is LocalVideoTrack) {
		try {
			localTrack.switchCamera(position = CameraPosition.BACK)
			Global.cameraSwitchInitialized = true
		} catch (error: Throwable) {
			Global.preferFrontCamera = true
			Log.w(LOG_TAG, "initial_camera_switch_failed " + errorMessage(error))
		}
	}
	val remoteTrack = readRemoteVideoTrack(room)
	val remotePresent = hasRemoteParticipants(room)
	// True only when remote video appears or disappears, not when one remote track replaces
	// another; that triggers an overlay refresh so the profile can hide or show.
	val remoteTrackChanged = (Global.remoteVideoTrack == null) != (remoteTrack == null)
	Global.localVideoTrack = localTrack
	Global.remoteVideoTrack = remoteTrack
	emitVideoTrackState(room, localTrack, remoteTrack, remotePresent)
	refreshVideoRenderers()
	if (remoteTrackChanged) {
		refreshCallOverlayUi()
	}
	if (remotePresent && !Global.remoteParticipantSeen) {
		Global.remoteParticipantSeen = true
	}
	// Ready events fire once per appearance: each flag is re-armed when its track goes away, so a
	// returning camera emits again.
	if (localTrack != null && !Global.localVideoReadyEmitted) {
		Global.localVideoReadyEmitted = true
		emitEvent("local_video_ready", "", "", "", true)
	}
	if (localTrack == null) {
		Global.localVideoReadyEmitted = false
	}
	if (remoteTrack != null && !Global.remoteVideoReadyEmitted) {
		Global.remoteVideoReadyEmitted = true
		Global.remoteParticipantSeen = true
		emitEvent("remote_video_ready", "", "", "", true)
	}
	// The camera-closed event is sent only while the remote participant is still in the room, so
	// leaving does not also report a closed camera.
	if (remoteTrack == null && Global.remoteVideoReadyEmitted) {
		Global.remoteVideoReadyEmitted = false
		if (remotePresent) {
			emitEvent("remote_camera_closed", "", "", "", false)
		}
	}
	if (!remotePresent && Global.remoteParticipantSeen) {
		Global.remoteParticipantSeen = false
	}
}

/**
 * Checks ownership before stopping the preview and again on the UI thread. The UI block releases
 * the minimized tile, group, main and inset renderers, removes the layer, and clears every view
 * slot and per-call video flag so the next layer starts clean. The return value only reflects the
 * first check.
 */
fun detachLiveKitVideoRenderers(generation: Int, room: Room?, roomGeneration: Int): Boolean {
	if (!ownsOverlayOperation(generation, room, roomGeneration)) {
		return false
	}
	stopPreAnswerPreview(generation, room, roomGeneration)
	runOnUiThread() {
		// Another operation may have taken over the overlay before this ran on the UI thread.
		if (!ownsOverlayOperation(generation, room, roomGeneration)) {
			return@runOnUiThread
		}
		releaseMinimizedVideoLayerNow()
		releaseGroupParticipantRenderers()
		val mainRenderer: TextureViewRenderer? = Global.mainRenderer
		val pipRenderer: TextureViewRenderer? = Global.pipRenderer
		if (mainRenderer != null) {
			Global.mainVideoTrack?.removeRenderer(mainRenderer)
			mainRenderer.release()
		}
		if (pipRenderer != null) {
			Global.pipVideoTrack?.removeRenderer(pipRenderer)
			pipRenderer.release()
		}
		val renderLayer: FrameLayout? = Global.videoLayer
		if (renderLayer != null) {
			val parent: ViewParent? = renderLayer.parent
			if (parent != null) {
				(parent as ViewGroup).removeView(renderLayer)
			}
		}
		// Remove every room-bound UI reference after its renderer is finalized.
		Global.videoLayer = null
		Global.mainRenderer = null
		Global.pipRenderer = null
		Global.pipContainerView = null
		Global.groupGridView = null
		Global.groupIncomingView = null
		Global.groupIncomingSnapshotKey = ""
		Global.durationTextView = null
		Global.peerNameView = null
		Global.statusTextView = null
		Global.profileWrapView = null
		Global.profileAvatarView = null
		Global.profileAvatarSource = ""
		Global.videoToolsView = null
		Global.bottomControlsView = null
		Global.headerTitleView = null
		Global.minimizeButtonView = null
		Global.inviteButtonView = null
		Global.cameraIconView = null
		Global.cameraLabelView = null
		Global.microphoneIconView = null
		Global.microphoneLabelView = null
		Global.speakerIconView = null
		Global.speakerLabelView = null
		Global.hangupLabelView = null
		Global.mainVideoTrack = null
		Global.pipVideoTrack = null
		Global.localVideoTrack = null
		Global.remoteVideoTrack = null
		Global.remoteParticipantSeen = false
		Global.localVideoReadyEmitted = false
		Global.remoteVideoReadyEmitted = false
		Global.videoLayerReadyEmitted = false
		Global.lastVideoTrackStateMessage = ""
		Global.preAnswerPreviewContainerView = null
		Global.groupConnectedParticipantIds = UTSArray()
		Global.groupCameraEnabledIds = UTSArray()
		Global.groupSpeakingIds = UTSArray()
		Global.groupMicrophoneEnabledIds = UTSArray()
		Global.remoteParticipantIds = UTSArray()
	}
	return true
}

/**
 * The id is cleared before stopping, so repeated calls stop the service at most once.
 */
fun stopCallForegroundService() {
	val foregroundCallId = Global.foregroundCallId
	Global.foregroundCallId = ""
	val appContext: Context? = UTSAndroid.getAppContext()
	if (appContext != null && foregroundCallId != "") {
		PelroNixCallForegroundService.stop(appContext, foregroundCallId)
	}
}

/**
 * Throws without a context or call id; in startAfterPermission that becomes a connection failure
 * for the start.
 */
@Throws(UTSError::class)
fun startCallForegroundService(callId: String, cameraEnabled: Boolean) {
	val appContext: Context? = UTSAndroid.getAppContext()
	if (appContext == null || callId == "") {
		throw UTSError("Call foreground service unavailable")
	}
	PelroNixCallForegroundService.start(appContext, callId, cameraEnabled)
	Global.foregroundCallId = callId
}

/**
 * Restarts the service with a new camera flag only while it is running for the same call. Example:
 * after hangup the stored id is empty, so nothing happens.
 */
fun updateCallForegroundCamera(cameraEnabled: Boolean, expectedCallId: String) {
	val appContext: Context? = UTSAndroid.getAppContext()
	if (appContext == null || expectedCallId == "" || Global.foregroundCallId != expectedCallId) {
		return
	}
	PelroNixCallForegroundService.start(appContext, expectedCallId, cameraEnabled)
}

/**
 * Tears down the active and connecting rooms. emitDisconnected reports the hangup, invalidateCall
 * raises the generation, removeOverlay tears down the native layer, and an expectedGeneration of 0
 * or more aborts with false once that call is no longer current. Resolves true when the teardown
 * ran.
 */
fun releaseRoom(emitDisconnected: Boolean = true, invalidateCall: Boolean = true, removeOverlay: Boolean = true, expectedGeneration: Int = -1): UTSPromise<Boolean> = wrapUTSPromise() {
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		// Capture every resource that the teardown owns before the global slots change.
		val activeRoom = Global.room
		val activeGeneration = Global.roomGeneration
		val connectingRoom = Global.connectingRoom
		val connectingGeneration = Global.connectingRoomGeneration
		val activeRoomName = Global.roomName
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		// Marks the disconnect as intentional, so the polling path reports local_hangup and skips
		// its own teardown.
		Global.intentionalDisconnect = true
		stopCallForegroundService()
		// Invalidate every older operation before releasing UI or native resources.
		if (invalidateCall) {
			Global.callGeneration += 1
		}
		// The generation this release leaves current; a call started during teardown moves it on.
		val releasedGeneration = Global.callGeneration
		// Raising the poll generation stops the lifecycle polling loop at its next tick.
		Global.lifecyclePollGeneration += 1
		// Clear only the resources that this teardown owns.
		if (Global.room == activeRoom && Global.roomGeneration == activeGeneration) {
			Global.room = null
			Global.roomGeneration = -1
		}
		if (Global.connectingRoom == connectingRoom && Global.connectingRoomGeneration == connectingGeneration) {
			Global.connectingRoom = null
			Global.connectingRoomGeneration = -1
		}
		if (removeOverlay) {
			// Global.room was cleared just above, so ownership with a null room passes while this
			// call is still current.
			detachLiveKitVideoRenderers(Global.callGeneration, null, -1)
		}
		if (activeRoom != null) {
			disposeRoom(activeRoom, "active")
			if (emitDisconnected) {
				// Uses the room name captured before the reset, so the event names the room that
				// was left.
				emitEvent("disconnected", "", "", "", false, activeRoomName, Global.intentionalDisconnect, "local_hangup")
			}
		}
		// A room still connecting is disposed too, unless it is the same object as the active
		// room.
		if (connectingRoom != null && connectingRoom != activeRoom) {
			disposeRoom(connectingRoom, "connecting")
		}
		// Reset public call state only while this call is still the current one.
		if (expectedGeneration < 0 || isCurrentCall(releasedGeneration)) {
			Global.roomName = ""
			Global.roomId = ""
			Global.lastRoomConnectionState = ""
			Global.cameraEnabled = false
			Global.microphoneEnabled = false
			Global.speakerEnabled = false
			Global.videoMode = false
			Global.mainPaneLocal = false
			// Camera facing is reset only with the overlay. beginStart keeps the overlay when no
			// room existed, so a camera flip made before answering carries into the call.
			if (removeOverlay) {
				Global.preferFrontCamera = true
			}
			Global.cameraSwitchInitialized = false
			Global.remoteParticipantIds = UTSArray()
		}
		return@wrapUTSPromise true
}

/**
 * The camera starts on only for video mode with the camera option set.
 */
fun initialCameraEnabled(options: XmLiveKitCallStartOptions): Boolean =
	options.mode == 2 && options.cameraEnabled

// Connects a new LiveKit room for the given call generation. Resolves false when the call
// was superseded or cancelled while connecting, true once the room is live.
fun connectRoom(
  options: XmLiveKitCallStartOptions,
  generation: Int
): UTSPromise<Boolean> {
  // Each await is followed by a check of the generation and room slots; when a newer operation has
  // taken over, this room is disposed and the promise resolves false. Errors reject the promise.
  return wrapUTSPromise {
      val context = UTSAndroid.getAppContext() ?: throw UTSError("Android context unavailable")
      if (!isCurrentCall(generation)) return@wrapUTSPromise false
      val room = LiveKit.create(context)
      // Registering the connecting room lets a release during the connect dispose it.
      Global.connectingRoom = room
      Global.connectingRoomGeneration = generation
      try {
    await(room.connect(options.liveKitUrl, options.token))
      } catch (error: Throwable) {
          if (Global.connectingRoom == room && Global.connectingRoomGeneration == generation) {
              Global.connectingRoom = null
              Global.connectingRoomGeneration = -1
          }
          disposeRoom(room, "connect_failed")
          throw error
      }
      // A release during the connect clears the connecting slot, so a mismatch here means the
      // start was cancelled.
      val roomId = if (isCurrentCall(generation) && Global.connectingRoom == room) {
          await(readRoomId(room))
      } else {
          disposeCancelledRoom(room, generation, "connect_cancelled")
          return@wrapUTSPromise false
      }
      if (
          !isCurrentCall(generation) ||
          Global.connectingRoom != room ||
          Global.connectingRoomGeneration != generation
      ) {
          disposeCancelledRoom(room, generation, "sid_cancelled")
          return@wrapUTSPromise false
      }
      // readRoomId turns a failure into an empty id, which is treated as a connection failure.
      if (roomId.isEmpty()) {
          disposeCancelledRoom(room, generation, "sid_unavailable")
          throw UTSError("LiveKit room SID unavailable")
      }
      Global.connectingRoom = null
      Global.connectingRoomGeneration = -1
      Global.room = room
      Global.roomGeneration = generation
      Global.roomName = options.roomName
      Global.roomId = roomId
      // Seeds the last state so the first poll emits nothing for CONNECTED; reconnected only
      // follows a reconnecting state.
      Global.lastRoomConnectionState = "CONNECTING"
      Global.intentionalDisconnect = false
      Global.localUserId = options.userId
      // Group calls always run in video mode so their grid and track syncing work.
      Global.videoMode = options.mode == 2 || isGroupOverlay()
      Global.mainPaneLocal = false
      Global.cameraSwitchInitialized = false
      // The camera flag stays off until the camera is actually enabled below.
      Global.cameraEnabled = false
      // Speaker output is tried before the microphone starts and once more afterwards if the first
      // attempt failed; the retry's result is not checked.
      val speakerEnabled = applySpeaker(room, true)
      emitEvent("connected")
      val localParticipant = room.localParticipant
      // The microphone is always enabled at call start.
      await(localParticipant.setMicrophoneEnabled(enabled = true))
      if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
          disposeCancelledRoom(room, generation, "microphone_cancelled")
          return@wrapUTSPromise false
      }
      Global.microphoneEnabled = true
      emitEvent("microphone_open", "", "", "", true)
      if (!speakerEnabled) applySpeaker(room, true)
      val shouldEnableCamera = initialCameraEnabled(options)
      if (shouldEnableCamera) {
          await(localParticipant.setCameraEnabled(enabled = true))
          if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
              disposeCancelledRoom(room, generation, "camera_cancelled")
              return@wrapUTSPromise false
          }
          Global.cameraEnabled = true
          emitEvent("camera_open", "", "", "", true)
      }
      // One-to-one video syncs tracks, groups sync their participant state, and one-to-one audio
      // syncs nothing here.
      if (options.mode == 2) {
          syncRoomVideoTracks()
      } else if (isGroupOverlay()) {
          syncGroupVideoTracks()
      }
      if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
          disposeCancelledRoom(room, generation, "route_cancelled")
          return@wrapUTSPromise false
      }
      // Polling starts only after every step succeeded for this generation.
      scheduleRoomLifecyclePolling()
      refreshNativeCallControls()
      true
  }
}
/**
 * Starts the foreground service, then connects. Any error from the service, the connect or the SID
 * releases this generation's resources without a disconnect event and ends with code 1002 unless a
 * newer call took over. Example: a rejected token makes connect throw, then the room is released
 * and fail gets 1002 connect_failed together with a connect_failed event.
 */
fun startAfterPermission(
  options: XmLiveKitCallStartOptions,
  generation: Int
): UTSPromise<Unit> {
  return wrapUTSPromise {
      try {
          if (!isCurrentCall(generation)) {
              finishCancelledStart(options, generation)
              return@wrapUTSPromise
          }
          startCallForegroundService(
              callId = options.callId,
              cameraEnabled = initialCameraEnabled(options)
          )
          // connectRoom resolves false when the call was cancelled while connecting, which settles
          // the start as cancelled.
          if (await(connectRoom(options, generation)) && isCurrentCall(generation)) {
              finishStartOnce(
                  options,
                  generation,
                  true,
                  result(0, "ok", "connected")
              )
          } else {
              finishCancelledStart(options, generation)
          }
      } catch (error: Throwable) {
          if (!isCurrentCall(generation)) {
              finishCancelledStart(options, generation)
              return@wrapUTSPromise
          }
          await(releaseRoom(
              emitDisconnected = false,
              invalidateCall = false,
              removeOverlay = true,
              expectedGeneration = generation
          ))
          if (!isCurrentCall(generation)) {
              finishCancelledStart(options, generation)
              return@wrapUTSPromise
          }
          Log.w(LOG_TAG, "livekit_connect_failed ${errorMessage(error)}")
          finishStartOnce(
              options,
              generation,
              false,
              result(
                  errCode = 1002,
                  errMsg = localizedText("connection_failed"),
                  status = "connect_failed"
              )
          )
      }
  }
}
/**
 * Releases any previous room, keeping the overlay when there was none, then checks again, stops
 * the pre-answer preview, and asks for permissions before startAfterPermission. Denial emits
 * permission_denied and then fails the start, which also emits connect_failed.
 */
fun beginStart(options: XmLiveKitCallStartOptions, generation: Int): UTSPromise<Unit> {
  return wrapUTSPromise {
      if (!isCurrentCall(generation)) {
          finishCancelledStart(options, generation)
          return@wrapUTSPromise
      }
      val shouldReleaseOverlay = Global.room != null || Global.connectingRoom != null
      await(releaseRoom(
          emitDisconnected = false,
          invalidateCall = false,
          removeOverlay = shouldReleaseOverlay,
          expectedGeneration = generation
      ))
      if (!isCurrentCall(generation)) {
          finishCancelledStart(options, generation)
          return@wrapUTSPromise
      }
      // The pre-answer CameraX preview is stopped before the call's own capture begins.
      stopPreAnswerPreview(generation, Global.room, Global.roomGeneration)
      val shouldEnableCamera = initialCameraEnabled(options)
      ensurePermission(shouldEnableCamera) { granted ->
          if (!isCurrentCall(generation)) {
              finishCancelledStart(options, generation)
              return@ensurePermission
          }
          if (!granted) {
              val permissionDenied = localizedPermissionDenied(
                  if (shouldEnableCamera) localizedText("permission_camera_microphone")
                  else localizedText("permission_microphone")
              )
              emitEvent("permission_denied", permissionDenied)
              finishStartOnce(
                  options,
                  generation,
                  false,
                  result(
                      errCode = 1001,
                      errMsg = permissionDenied,
                      status = "permission_denied"
                  )
              )
              return@ensurePermission
          }
          // Not awaited: startAfterPermission settles the start callbacks itself.
          startAfterPermission(options, generation)
      }
  }
}

/**
 * Releases with a disconnect event and overlay removal, for this generation only. A release that
 * was skipped, or a newer call taking over, reports code 1017.
 */
fun hangupCurrentRoom(options: XmLiveKitCallSimpleOptions, generation: Int): UTSPromise<Unit> {
	return wrapUTSPromise {
		try {
			val ok = await(releaseRoom(true, false, true, generation))
			if (!ok || !isCurrentCall(generation)) {
				finishSimple(options, false, result(1017, localizedText("operation_cancelled"), "operation_cancelled"))
			} else {
				finishSimple(options, true, result(0, "ok", "disconnected"))
			}
		} catch (error: Throwable) {
			finishSimple(options, false, result(1003, errorMessage(error), "disconnect_failed"))
		}
	}
}

/**
 * When enabling, the foreground service is switched to include the camera before capture starts;
 * when disabling, it is switched back only after capture stops. A failed enable reverts the
 * service. The call id is captured first so these updates target the same call.
 */
fun applyCameraEnabled(options: XmLiveKitCallSwitchOptions, room: Room, generation: Int): UTSPromise<Unit> {
	return wrapUTSPromise {
		val callId = Global.foregroundCallId
		try {
			if (options.enabled) {
				updateCallForegroundCamera(true, callId)
			}
			await(room.localParticipant.setCameraEnabled(options.enabled))
			// The room may have been replaced while the camera toggled; then the result is not
			// connected and no state changes.
			if (!isCurrentCall(generation) || room != Global.room || Global.roomGeneration != generation) {
				finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
			} else {
				Global.cameraEnabled = options.enabled
				if (!options.enabled) {
					updateCallForegroundCamera(false, callId)
				}
				emitEvent(if (options.enabled) "camera_open" else "camera_closed", "", "", "", options.enabled)
				if (Global.videoMode) {
					syncRoomVideoTracks()
				}
				refreshNativeCallControls()
				finishSwitch(options, true, result(0, "ok", if (options.enabled) "camera_open" else "camera_closed"))
			}
		} catch (error: Throwable) {
			if (options.enabled) {
				try {
					updateCallForegroundCamera(false, callId)
				} catch (_: Throwable) {
				}
			}
			finishSwitch(options, false, result(1005, errorMessage(error), "camera_failed"))
		}
	}
}

/**
 * Same flow as the camera without foreground service changes: toggle, check ownership, then update
 * the flag, emit and refresh.
 */
fun applyMicrophoneEnabled(options: XmLiveKitCallSwitchOptions, room: Room, generation: Int): UTSPromise<Unit> {
	return wrapUTSPromise {
		try {
			await(room.localParticipant.setMicrophoneEnabled(options.enabled))
			if (!isCurrentCall(generation) || room != Global.room || Global.roomGeneration != generation) {
				finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
			} else {
				Global.microphoneEnabled = options.enabled
				emitEvent(if (options.enabled) "microphone_open" else "microphone_closed", "", "", "", options.enabled)
				refreshNativeCallControls()
				finishSwitch(options, true, result(0, "ok", if (options.enabled) "microphone_open" else "microphone_closed"))
			}
		} catch (error: Throwable) {
			finishSwitch(options, false, result(1006, errorMessage(error), "microphone_failed"))
		}
	}
}

/**
 * Before answering, flips the CameraX preview; the preference flips first and is restored if
 * binding fails. When connected, it needs a local camera track, lines the preference up with the
 * track's real facing on the first switch, then switches to the other side.
 */
fun switchCameraTrack(options: XmLiveKitCallSimpleOptions) {
	val room = Global.room
	if (room == null) {
		// Before answering an incoming one-to-one video call, flip the local preview camera
		if (!Global.overlayIsCaller &&
			Global.overlayMode == 2 &&
			Global.overlayStatus == "ringing" &&
			!isGroupOverlay()
		) {
			val activity = UTSAndroid.getUniActivity()
			val provider = Global.preAnswerPreviewProvider
			val previewView = Global.preAnswerPreviewView
			Global.preferFrontCamera = !Global.preferFrontCamera
			if (activity == null || provider == null || previewView == null) {
				// With no preview running only the preference changes; startPreAnswerPreview and
				// the initial back-camera switch in syncRoomVideoTracks use it later.
				finishSimple(options, true, result(0, "ok", "camera_switched"))
				return
			}
			runOnUiThread {
				try {
					val preview = Preview.Builder().build()
					preview.setSurfaceProvider(previewView.getSurfaceProvider())
					provider.unbindAll()
					val selector = if (Global.preferFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
					provider.bindToLifecycle(activity as LifecycleOwner, selector, preview)
					finishSimple(options, true, result(0, "ok", "camera_switched"))
				} catch (error: Throwable) {
					Global.preferFrontCamera = !Global.preferFrontCamera
					finishSimple(options, false, result(1007, errorMessage(error), "switch_failed"))
				}
			}
			return
		}
		finishSimple(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
		return
	}
	try {
		val track = readLocalVideoTrack(room)
		if (track !is LocalVideoTrack) {
			finishSimple(options, false, result(1007, localizedText("no_camera_to_switch"), "switch_failed"))
			return
		}
		if (!Global.cameraSwitchInitialized) {
			when (track.options.position) {
				CameraPosition.BACK -> Global.preferFrontCamera = false
				CameraPosition.FRONT -> Global.preferFrontCamera = true
				else -> {}
			}
			Global.cameraSwitchInitialized = true
		}
		// Example: preferFrontCamera true switches to BACK and stores false.
		val nextPosition = if (Global.preferFrontCamera) CameraPosition.BACK else CameraPosition.FRONT
		track.switchCamera(null, nextPosition)
		Global.preferFrontCamera = nextPosition == CameraPosition.FRONT
		// A successful switch implies a live camera track, so the camera flag is set to match.
		Global.cameraEnabled = true
		if (Global.videoMode) {
			syncRoomVideoTracks()
		}
		refreshNativeCallControls()
		emitEvent("camera_switched")
		finishSimple(options, true, result(0, "ok", "camera_switched"))
	} catch (error: Throwable) {
		finishSimple(options, false, result(1007, errorMessage(error), "switch_failed"))
	}
}

fun isLiveKitCallAvailableByJs(): Boolean {
    return isLiveKitCallAvailable()
}

/**
 * Each wrapper copies the script option fields into the typed options class in constructor order
 * and wraps the script callbacks in Kotlin lambdas; the same pattern repeats for every entry point
 * below.
 */
fun bringLiveKitCallToForegroundByJs(option: XmLiveKitCallForegroundOptionsJSONObject) {
    bringLiveKitCallToForeground(XmLiveKitCallForegroundOptions(
        option.callId,
        option.video,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun dismissLiveKitIncomingCallNotificationByJs(option: XmLiveKitCallNotificationOptionsJSONObject) {
    dismissLiveKitIncomingCallNotification(XmLiveKitCallNotificationOptions(
        option.callId,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun canUseLiveKitIncomingFullScreenIntentByJs(): Boolean {
    return canUseLiveKitIncomingFullScreenIntent()
}

fun openLiveKitIncomingFullScreenIntentSettingsByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    openLiveKitIncomingFullScreenIntentSettings(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun requestLiveKitCallPermissionByJs(option: XmLiveKitCallPermissionOptionsJSONObject) {
    requestLiveKitCallPermission(XmLiveKitCallPermissionOptions(
        option.video,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun startLiveKitCallByJs(option: XmLiveKitCallStartOptionsJSONObject) {
    // Field order must match the start options constructor, which connectRoom and
    // initialCameraEnabled read by name.
    startLiveKitCall(XmLiveKitCallStartOptions(
        option.callId,
        option.liveKitUrl,
        option.token,
        option.roomName,
        option.userId,
        option.userName,
        option.mode,
        option.isCaller,
        option.cameraEnabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun onLiveKitCallEventByJs(callback: UTSCallback) {
    // Reuse the wrapper cached on the callback, creating it on first use
    onLiveKitCallEvent((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        // Caching the wrapper means the same script callback always maps to the same Kotlin
        // function.
        callback.fnJS = fun(event: XmLiveKitCallEvent) {
            callback(event)
        }
        callback.fnJS
    }) as (event: XmLiveKitCallEvent) -> Unit)
}

fun offLiveKitCallEventByJs(){
    offLiveKitCallEvent()
}

fun showLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    // Show and update take the same option fields; they differ only in how an existing layer is
    // treated.
    showLiveKitCallOverlay(XmLiveKitCallOverlayOptions(
        option.callId,
        option.appId,
        option.mode,
        option.scope,
        option.isCaller,
        option.status,
        option.peerName,
        option.peerAvatar,
        option.groupName,
        option.participantsJson,
        option.canInvite,
        option.durationText,
        option.cameraEnabled,
        option.microphoneEnabled,
        option.speakerEnabled,
        option.locale,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun updateLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    updateLiveKitCallOverlay(XmLiveKitCallOverlayOptions(
        option.callId,
        option.appId,
        option.mode,
        option.scope,
        option.isCaller,
        option.status,
        option.peerName,
        option.peerAvatar,
        option.groupName,
        option.participantsJson,
        option.canInvite,
        option.durationText,
        option.cameraEnabled,
        option.microphoneEnabled,
        option.speakerEnabled,
        option.locale,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hideLiveKitCallOverlayByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hideLiveKitCallOverlay(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hangupLiveKitCallByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hangupLiveKitCall(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun syncLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    syncLiveKitVideoRenderers(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun swapLiveKitVideoPaneByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    swapLiveKitVideoPane(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hideLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hideLiveKitVideoRenderers(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitCallDurationTextByJs(option: XmLiveKitCallTextOptionsJSONObject) {
    setLiveKitCallDurationText(XmLiveKitCallTextOptions(
        option.text,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitCameraEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitCameraEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitMicrophoneEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitMicrophoneEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitSpeakerEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitSpeakerEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun switchLiveKitCameraByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    switchLiveKitCamera(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

/**
 * Null becomes the fallback; an empty string is kept as is.
 */
fun optionalOverlayText(value: String?, fallback: String): String {
    return value ?: fallback
}

/**
 * Adds a bordered CameraX preview at the inset position of the layer and binds the preferred
 * camera. The view slot and the starting flag prevent a second start. Conditions and the layer
 * identity are checked again after permission and again when the camera provider arrives, because
 * the overlay can change in between.
 */
fun startPreAnswerPreview(activity: Activity, layer: FrameLayout) {
	if (Global.preAnswerPreviewView != null || Global.preAnswerPreviewStarting) {
		return
	}
	// The preview only starts when camera permission has already been granted.
	if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		return
	}
	Global.preAnswerPreviewStarting = true
	// Permission is already granted here, so this callback runs synchronously with true; the work
	// still goes through the UI thread.
	ensureCameraPermission { granted ->
		runOnUiThread {
			if (!granted) {
				Global.preAnswerPreviewStarting = false
				Log.d(LOG_TAG, "pre_answer_preview_permission_denied")
				return@runOnUiThread
			}
			// The layer may have been replaced or the call answered since the check, so the
			// preview is not attached.
			if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
				Global.preAnswerPreviewStarting = false
				return@runOnUiThread
			}
			try {
				val previewView = PreviewView(activity)
				previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
				previewView.isClickable = false
				previewView.isFocusable = false
				val density = activity.resources.displayMetrics.density
				val border = Math.round(2 * density).toInt()
				val previewContent = FrameLayout(activity)
				previewContent.setBackgroundColor(Color.WHITE)
				val previewParams = FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				previewParams.leftMargin = border
				previewParams.topMargin = border
				previewParams.rightMargin = border
				previewParams.bottomMargin = border
				previewContent.addView(previewView, previewParams)

				val width = Math.round(100 * density).toInt()
				val height = Math.round(200 * density).toInt()
				val layoutParams = FrameLayout.LayoutParams(width, height)
				layoutParams.gravity = Gravity.RIGHT or Gravity.TOP
				layoutParams.topMargin = systemBarInsetTop(activity) + Math.round(60 * density).toInt()
				layoutParams.rightMargin = Math.round(10 * density).toInt()
				// Inserted at index 0 so the header, shade and controls draw over it; it uses the
				// same size and position as the inset renderer.
				layer.addView(previewContent, 0, layoutParams)
				Global.preAnswerPreviewView = previewView
				Global.preAnswerPreviewContainerView = previewContent

				// The provider arrives asynchronously on the main executor, so all conditions are
				// checked again when it does.
				val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
				cameraProviderFuture.addListener({
					runOnUiThread {
						if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
							Global.preAnswerPreviewStarting = false
							stopPreAnswerPreview()
							return@runOnUiThread
						}
						try {
							// A stop may have cleared the view slot meanwhile; binding then would
							// show a preview nobody can remove.
							if (Global.preAnswerPreviewView == null) {
								Global.preAnswerPreviewStarting = false
								return@runOnUiThread
							}
							val provider = cameraProviderFuture.get()
							val preview = Preview.Builder().build()
							preview.setSurfaceProvider(previewView.surfaceProvider)
							// Unbinding first replaces any earlier binding; the activity must be a
							// LifecycleOwner, and a failed cast is caught below.
							provider.unbindAll()
							val selector = if (Global.preferFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
							provider.bindToLifecycle(activity as LifecycleOwner, selector, preview)
							Global.preAnswerPreviewProvider = provider
							Global.preAnswerPreviewStarting = false
							Log.d(LOG_TAG, "pre_answer_preview_started")
						} catch (error: Throwable) {
							Log.d(LOG_TAG, "pre_answer_preview_bind_failed ${errorMessage(error)}")
							Global.preAnswerPreviewStarting = false
							stopPreAnswerPreview()
						}
					}
				}, ContextCompat.getMainExecutor(activity))
			} catch (error: Throwable) {
				Log.d(LOG_TAG, "pre_answer_preview_start_failed ${errorMessage(error)}")
				Global.preAnswerPreviewStarting = false
				stopPreAnswerPreview()
			}
		}
	}
}

/**
 * Starts or stops the preview to match the current overlay state; without a layer or an activity
 * it only stops.
 */
fun syncPreAnswerPreview() {
	runOnUiThread {
		val videoLayer = Global.videoLayer
		if (videoLayer == null) {
			stopPreAnswerPreview()
			return@runOnUiThread
		}
		if (shouldStartPreAnswerPreview()) {
			val activity = UTSAndroid.getUniActivity()
			if (activity == null) {
				stopPreAnswerPreview()
				return@runOnUiThread
			}
			startPreAnswerPreview(activity, videoLayer)
		} else {
			stopPreAnswerPreview()
		}
	}
}

/**
 * Brings every existing overlay view in line with Global state on the UI thread. The bottom row is
 * rebuilt each time: reject and accept while an incoming call rings, close when failed, otherwise
 * microphone, hangup and speaker. It ends with refreshNativeCallControls because new controls
 * start with open icons.
 */
fun refreshCallOverlayUi() {
	runOnUiThread {
	val accepted = Global.overlayStatus == "accepted"
	val failed = Global.overlayStatus == "failed"
	val ringingIncoming = Global.overlayStatus == "ringing" && !Global.overlayIsCaller
	val groupIncoming = isGroupIncomingOverlay()
	Global.headerTitleView?.let { titleView ->
		titleView.text = overlayHeaderTitle()
		titleView.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	}
	Global.durationTextView?.let { duration ->
		duration.text = overlayStatusText()
		duration.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	}
	Global.statusTextView?.let { status ->
		status.text = overlayStatusText()
		status.visibility = if (!accepted && !groupIncoming) View.VISIBLE else View.GONE
	}
	Global.groupGridView?.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	Global.groupIncomingView?.let { incoming ->
		incoming.visibility = if (groupIncoming) View.VISIBLE else View.GONE
		if (groupIncoming) {
			rebuildGroupIncomingView()
		}
	}
	Global.peerNameView?.let { peerName ->
		peerName.text = if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call")
	}
	Global.profileWrapView?.let { profileWrap ->
		profileWrap.visibility = if (shouldShowCallProfile(accepted)) View.VISIBLE else View.GONE
		val activity = UTSAndroid.getUniActivity()
		if (activity !== null) {
			val density = activity.resources.displayMetrics.density
			refreshCallProfileAvatar(activity, profileWrap, density)
			positionCallProfile(activity, profileWrap)
		}
	}
	Global.videoToolsView?.visibility = if (Global.overlayMode == 2 && !failed && !groupIncoming) View.VISIBLE else View.GONE
	Global.inviteButtonView?.visibility = if (!groupIncoming && !failed && Global.overlayCanInvite) View.VISIBLE else View.GONE
	Global.minimizeButtonView?.visibility = if (!groupIncoming) View.VISIBLE else View.GONE
	val bottomControls = Global.bottomControlsView
	if (bottomControls !== null) {
		bottomControls.removeAllViews()
		val activity = UTSAndroid.getUniActivity() ?: return@runOnUiThread
		val density = activity.resources.displayMetrics.density
		val groupControlWidth = Math.round(112 * density).toInt()
		if (!isGroupOverlay()) {
			// One-to-one calls move both rows up once accepted. Example at density 3: accepted
			// gives a 90 px margin, and the control row sits at 90 + 330 = 420 px in video mode.
			val topMargin = Math.round((if (accepted) 30 else 44) * density).toInt()
			val videoTools = Global.videoToolsView
			if (videoTools !== null) {
				val videoParams = videoTools.getLayoutParams() as FrameLayout.LayoutParams
				videoParams.gravity = Gravity.TOP
				videoParams.topMargin = topMargin
				videoParams.bottomMargin = 0
				videoTools.setLayoutParams(videoParams)
			}
			val barParams = bottomControls.getLayoutParams() as FrameLayout.LayoutParams
			barParams.gravity = Gravity.TOP
			// In video mode the control row sits 110 dp below the flip and camera row.
			barParams.topMargin = topMargin + if (Global.overlayMode == 2) Math.round(110 * density).toInt() else 0
			barParams.bottomMargin = 0
			bottomControls.setLayoutParams(barParams)
		}
		if (ringingIncoming) {
			listOf(
				createNativeCallControl(activity, localizedText("reject"), "icon_video_chat_hangup.png", "native_ui_reject", true, density),
				createNativeCallControl(activity, localizedText("accept"), "icon_video_chat_answer.png", "native_ui_accept", false, density)
			).forEach { controlView ->
				val controlParams = if (isGroupOverlay()) {
					LinearLayout.LayoutParams(groupControlWidth, Math.round(108 * density).toInt())
				} else {
					LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1f)
				}
				if (isGroupOverlay()) {
					controlParams.leftMargin = Math.round(24 * density).toInt()
					controlParams.rightMargin = Math.round(24 * density).toInt()
				}
				bottomControls.addView(controlView, controlParams)
			}
		} else if (failed) {
			val closeView = createNativeCallControl(activity, localizedText("close"), "icon_video_chat_hangup.png", "native_ui_close_failed", true, density)
			val closeParams = if (isGroupOverlay()) {
				LinearLayout.LayoutParams(groupControlWidth, Math.round(108 * density).toInt())
			} else {
				LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1f)
			}
			bottomControls.addView(closeView, closeParams)
		} else {
			listOf(
				createNativeCallControl(activity, localizedText("microphone"), "icon_video_chat_mic_open.png", "native_ui_toggle_microphone", false, density),
				createNativeCallControl(activity, localizedText("hangup"), "icon_video_chat_hangup.png", "native_ui_hangup", true, density),
				createNativeCallControl(activity, localizedText("speaker"), "icon_video_chat_speaker_open.png", "native_ui_toggle_speaker", false, density)
			).forEach { controlView ->
				val controlParams = if (isGroupOverlay()) {
					LinearLayout.LayoutParams(groupControlWidth, Math.round(108 * density).toInt())
				} else {
					LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1f)
				}
				if (isGroupOverlay()) {
					controlParams.leftMargin = Math.round(5 * density).toInt()
					controlParams.rightMargin = Math.round(5 * density).toInt()
				}
				bottomControls.addView(controlView, controlParams)
			}
		}
	}
	// Group layers have no inset renderer; for one-to-one calls the tap-to-swap is enabled only
	// once accepted.
	Global.pipRenderer?.let { renderer ->
		if (!isGroupOverlay()) {
			renderer.isClickable = accepted
		}
	}
	refreshNativeCallControls()
	}
}

/**
 * Parses the participants JSON and keeps only invited and joined entries; a parse failure is
 * logged and gives an empty list, so the grid and invitation screens show nobody.
 */
fun readGroupParticipantSnapshots(): UTSArray<UTSJSONObject> {
	return try {
		val parsed = JSON.parse(Global.overlayParticipantsJson) as UTSArray<Any>
		val result = UTSArray<UTSJSONObject>()
		parsed.forEach { value ->
			val snapshot = UTSJSONObject(value)
			val status = snapshot.getString("status", "")
			if (status == "invited" || status == "joined") {
				result.push(snapshot)
			}
		}
		result
	} catch (error: Throwable) {
		Log.d(LOG_TAG, "group_participants_parse_failed ${errorMessage(error)}")
		UTSArray<UTSJSONObject>()
	}
}

/**
 * Round avatar for the waiting-invitee row; without a readable image it shows the first character
 * of the nickname, the user id, or the localized group word.
 */
fun createGroupIncomingAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View {
	val userId = snapshot.getString("userId", "")
	val nickname = snapshot.getString("nickname", userId)
	val avatarBitmap = readAvatarBitmap(activity, snapshot.getString("avatar", ""))
	if (avatarBitmap != null) {
		val avatarView = ImageView(activity)
		avatarView.setImageBitmap(avatarBitmap)
		avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
		avatarView.background = createCircleDrawable(Color.argb(0xff, 27, 41, 64))
		avatarView.clipToOutline = true
		return avatarView
	}
	val avatarText = TextView(activity)
	avatarText.text = if (nickname != "") nickname.substring(0 as Number, 1 as Number) else localizedText("group").substring(0 as Number, 1 as Number)
	avatarText.setTextColor(Color.WHITE)
	avatarText.textSize = 18f
	avatarText.gravity = Gravity.CENTER
	avatarText.background = createCircleDrawable(Color.argb(0xff, 38, 54, 79))
	avatarText.clipToOutline = true
	return avatarText
}
