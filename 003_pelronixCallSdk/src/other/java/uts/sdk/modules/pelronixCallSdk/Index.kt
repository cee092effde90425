/*
 * Top-level helpers for a LiveKit call module: they report call state to one registered callback,
 * tear rooms down, and poll the active room every 800 ms to turn connection-state and participant
 * changes into events. Shared state lives on Global: the current and connecting rooms with their
 * generations, the last seen connection state, the known remote participant ids, and a poll
 * generation counter that ends stale poll chains. Disposal stops the local camera before
 * disconnecting and releasing. Locale strings are folded to one of five supported tags.
 */
package uts.sdk.modules.pelronixCallSdk

import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack

val LOG_TAG: String = "XmLiveKitCall"

val FALLBACK_UNI_APP_ID: String = "__UNI__XXXXXXX"

val CALL_ICON_DIR: String = "static/call/"

val isLiveKitCallAvailable = fun(): Boolean {
  return true
}

val canUseLiveKitIncomingFullScreenIntent = fun(): Boolean {
  val context = UTSAndroid.getAppContext()
  // Without an app context this reports false instead of asking the notifier.
  return context != null && PelroNixIncomingCallNotifier.canUseFullScreenIntent(context)
}

val offLiveKitCallEvent = fun() {
  // With the callback cleared, every later emitEvent returns without doing anything until a new
  // callback is assigned.
  Global.eventCallback = null
}

fun result(errCode: Number, errMsg: String, status: String): XmLiveKitCallResult {
  val response = XmLiveKitCallResult(errCode, errMsg, status)
  return response
}

/**
 * Default arguments are evaluated on each call, so room name, participants JSON and call id
 * reflect Global at the moment of emitting.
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
  val callback = Global.eventCallback
  if (callback == null) {
    return
  }
  // The error code is fixed at 0 and the room id always comes from Global rather than from a
  // parameter.
  val event = XmLiveKitCallEvent(0, errMsg, status, callId, participantId, message, enabled, roomName,
    Global.roomId, intentional, reason, participantsJson)
  callback(event)
}

// Resolves the server-assigned room sid, or "" when it cannot be read.
fun readRoomId(room: Room): UTSPromise<String> {
  return wrapUTSPromise(suspend w@{
    // Any failure while awaiting the sid is logged and resolves to "", so callers get an empty id
    // instead of a rejected promise.
    try {
      val roomId = LiveKitSidAwaiter.awaitSid(room).await()
      if (roomId != "") {
        return@w roomId
      }
      return@w ""
    } catch (error: Throwable) {
      Log.w(LOG_TAG, "livekit_room_sid_unavailable " + errorMessage(error))
      return@w ""
    }
  })
}

fun isCurrentCall(generation: Int): Boolean {
  // Async work captures the generation at start and uses this to drop results once a newer call
  // has begun.
  return generation == Global.callGeneration
}

fun disposeRoom(room: Room, reason: String) {
  // Each step is caught on its own, so a failing disconnect still lets release run; reason only
  // labels the log tag, e.g. "livekit_room_disconnect_" + reason.
  stopLocalCameraCapture(room)
  try {
    room.disconnect()
  } catch (error: Throwable) {
    Log.w(LOG_TAG, "livekit_room_disconnect_" + reason + " " + errorMessage(error))
  }
  try {
    room.release()
  } catch (error: Throwable) {
    Log.w(LOG_TAG, "livekit_room_release_" + reason + " " + errorMessage(error))
  }
}

fun stopLocalCameraCapture(room: Room) {
  try {
    val track = readFirstVideoTrackFromParticipant(room.localParticipant)
    if (track is LocalVideoTrack) {
      track.stop()
    }
  } catch (error: Throwable) {
    Log.w(LOG_TAG, "local_camera_stop_failed " + errorMessage(error))
  }
}

fun disposeCancelledRoom(room: Room, generation: Int, reason: String) {
  // Global slots are cleared only when both room and generation match, so a room owned by a newer
  // attempt is left in place; the passed room is disposed either way.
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

// Emits connect/disconnect events by diffing the room's remote participants against the last known list.
fun syncRemoteParticipantLifecycle(room: Room) {
  // Group overlays skip per-participant connect and disconnect events.
  if (isGroupOverlay()) {
    return
  }
  val participantIds = UTSArray<String>()
  for (entry in room.remoteParticipants) {
    val participantId = entry.key.value
    if (participantId != "") {
      participantIds.push(participantId)
    }
  }
  // Example: known [a, b] and current [b, c] emit connected for c and disconnected for a, then the
  // list becomes [b, c].
  for (participantId in participantIds) {
    if (Global.remoteParticipantIds.indexOf(participantId) < 0) {
      emitEvent("participant_connected", "", participantId)
    }
  }
  for (participantId in Global.remoteParticipantIds) {
    if (participantIds.indexOf(participantId) < 0) {
      emitEvent("participant_disconnected", "", participantId)
    }
  }
  Global.remoteParticipantIds = participantIds
}

fun scheduleRoomLifecyclePolling() {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null || Global.room == null) {
    return
  }
  // Raising Global.lifecyclePollGeneration, as an unexpected disconnect does, ends this chain at
  // its next tick.
  val generation = Global.lifecyclePollGeneration
  activity.window.decorView.postDelayed({
    // A newer poll chain has replaced this one.
    if (generation != Global.lifecyclePollGeneration) {
      return@postDelayed
    }
    val room = Global.room
    if (room == null) {
      return@postDelayed
    }
    // A false result means the room is disconnected, so the chain is not rescheduled.
    if (!syncRoomConnectionLifecycle(room)) {
      return@postDelayed
    }
    syncRemoteParticipantLifecycle(room)
    if (isGroupOverlay()) {
      syncGroupVideoTracks()
    } else if (Global.videoMode) {
      syncRoomVideoTracks()
    }
    // Rescheduling here keeps one tick every 800 ms while the room stays connected and the
    // generation is unchanged.
    scheduleRoomLifecyclePolling()
  }, 800L)
}

// Reduces a state such as "ConnectionState.CONNECTED" to "CONNECTED".
fun normalizeRoomConnectionState(rawState: String): String {
  // Example: " ConnectionState.connected" becomes "CONNECTED"; a value with no dot is returned
  // whole after trimming and upper-casing.
  val normalized = rawState.trim().toUpperCase()
  val separatorIndex = normalized.lastIndexOf(".")
  if (separatorIndex >= 0) {
    return normalized.substring(separatorIndex + 1)
  }
  return normalized
}

// Returns false once the room is disconnected, which stops the polling loop.
fun syncRoomConnectionLifecycle(room: Room): Boolean {
  val state = normalizeRoomConnectionState(room.state.toString())
  // A repeated state emits nothing; only transitions produce events.
  if (state == Global.lastRoomConnectionState) {
    return state != "DISCONNECTED"
  }
  val previous = Global.lastRoomConnectionState
  Global.lastRoomConnectionState = state
  if (state == "RECONNECTING" || state == "RESUMING") {
    emitEvent("reconnecting", localizedText("reconnecting"), "", "", false, Global.roomName, false,
      "network_unstable")
    return true
  }
  if (state == "DISCONNECTED") {
    // An intentional disconnect reports reason local_hangup with no message, otherwise the
    // connection_failed text with reason reconnect_failed.
    emitEvent("disconnected",
      if (Global.intentionalDisconnect) "" else localizedText("connection_failed"), "", "", false,
      Global.roomName, Global.intentionalDisconnect,
      if (Global.intentionalDisconnect) "local_hangup" else "reconnect_failed")
    // Only an unexpected drop is cleaned up here: renderers detached, camera stopped, room
    // released and call flags reset.
    if (!Global.intentionalDisconnect) {
      stopCallForegroundService()
      detachLiveKitVideoRenderers(Global.callGeneration, room, Global.roomGeneration)
      stopLocalCameraCapture(room)
      try {
        room.release()
      } catch (error: Throwable) {
        Log.w(LOG_TAG, "livekit_room_release_after_disconnect_failed " + errorMessage(error))
      }
      Global.room = null
      Global.roomGeneration = -1
      Global.roomId = ""
      Global.lifecyclePollGeneration += 1
      Global.cameraEnabled = false
      Global.microphoneEnabled = false
      Global.speakerEnabled = false
      Global.videoMode = false
      Global.remoteParticipantIds = UTSArray<String>()
    }
    return false
  }
  // Reconnected is emitted only when CONNECTED follows a reconnecting state, so the first
  // CONNECTED after joining emits nothing.
  if (state == "CONNECTED" && (previous == "RECONNECTING" || previous == "RESUMING")) {
    emitEvent("reconnected", "", "", "", false, Global.roomName, false, "network_recovered")
    return true
  }
  return true
}

fun emitNativeUiEvent(status: String, callId: String) {
  Log.d(LOG_TAG, "native_ui_click " + status + " callId=" + callId)
  // The call id is passed explicitly instead of defaulting to Global.overlayCallId.
  emitEvent(status, "", "", "", false, Global.roomName, false, "", Global.overlayParticipantsJson, callId)
}

fun errorMessage(error: Any?): String {
  if (error == null) {
    // A null error gets the localized unknown-error text.
    return localizedText("unknown_error")
  }
  return error.toString(10)
}

fun normalizeOverlayLocale(locale: String?): String {
  if (locale == null) {
    // Null and any unrecognized locale fall back to zh-CN.
    return "zh-CN"
  }
  var normalized = locale.trim().toLowerCase()
  // Each replace swaps only the first "_", so repeat until none remain.
  while (normalized.indexOf("_") >= 0) {
    normalized = normalized.replace("_", "-")
  }
  // An indexOf result of 0 is a prefix test. Example: "zh_Hant_HK" becomes "zh-hant-hk", matches
  // the "zh-hant-" prefix and yields "zh-TW"; "en-GB" matches no branch and yields "zh-CN".
  if (normalized == "zh-tw" || normalized == "zh-hant" || numberEquals(normalized.indexOf("zh-tw-"), 0)
    || numberEquals(normalized.indexOf("zh-hant-"), 0)) {
    return "zh-TW"
  }
  if (normalized == "en" || normalized == "en-us" || numberEquals(normalized.indexOf("en-us-"), 0)) {
    return "en-US"
  }
  if (normalized == "ja" || normalized == "ja-jp" || numberEquals(normalized.indexOf("ja-jp-"), 0)) {
    return "ja-JP"
  }
  if (normalized == "ko" || normalized == "ko-kr" || numberEquals(normalized.indexOf("ko-kr-"), 0)) {
    return "ko-KR"
  }
  return "zh-CN"
}
