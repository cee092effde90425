package uts.sdk.modules.pelronixCallSdk

import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack

fun readRoomId(room: Room): UTSPromise<String> {
  return wrapUTSPromise(suspend {
    try {
      // On failure this resolves to "", so callers must treat an empty id as unknown.
      return@suspend await(LiveKitSidAwaiter.awaitSid(room)) as String;
    }
    catch (e: Throwable) {
      Log.w(LOG_TAG, "livekit_room_sid_unavailable " + errorMessage(e))
      ""
    }
  })
}
fun isCurrentCall(generation: Int): Boolean {
  return generation == Global.callGeneration
}
fun disposeRoom(room: Room, reason: String) {
  // The camera is stopped first. Disconnect and release each have their own try, so release still
  // runs if disconnect throws.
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
fun stopLocalCameraCapture(room: Room) {
  try {
    val trackValue = readFirstVideoTrackFromParticipant(room.localParticipant as Participant)
    if (trackValue is LocalVideoTrack) {
      (trackValue as LocalVideoTrack).stop()
    }
  }
  catch (e: Throwable) {
    Log.w(LOG_TAG, "local_camera_stop_failed " + errorMessage(e))
  }
}
fun disposeCancelledRoom(room: Room, generation: Int, reason: String) {
  // Globals are cleared only while they still hold this exact room and generation, so a newer
  // call's room is left in place.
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
fun syncRemoteParticipantLifecycle(room: Room) {
  // In group overlay mode this returns early and leaves remoteParticipantIds unchanged.
  if (isGroupOverlay()) {
    return
  }
  // Participants with an empty identity are skipped. The diff below emits one connected or
  // disconnected event per changed identity.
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
fun scheduleRoomLifecyclePolling() {
  val activity = UTSAndroid.uniActivity
  if (activity != null && Global.room != null) {
    val generation = Global.lifecyclePollGeneration
    // The generation is captured now so that bumping lifecyclePollGeneration makes any
    // already-posted tick return without rescheduling.
    activity.window.decorView.postDelayed({
      if (generation != Global.lifecyclePollGeneration) {
        return@postDelayed
      }
      val room = Global.room
      if (room == null) {
        return@postDelayed
      }
      val activeAfterConnectionSync = syncRoomConnectionLifecycle(room)
      if (!activeAfterConnectionSync) {
        return@postDelayed
      }
      syncRemoteParticipantLifecycle(room)
      if (isGroupOverlay()) {
        syncGroupVideoTracks()
      } else if (Global.videoMode) {
        syncRoomVideoTracks()
      }
      // The loop re-arms itself every 800 ms only after a tick found the room still active.
      scheduleRoomLifecyclePolling()
    }, 800)
  }
}
/**
 * For example, " Room.State.Connected" becomes "CONNECTED".
 */
fun normalizeRoomConnectionState(rawState: String): String {
  val state = rawState.trim().toUpperCase()
  val separatorIndex = state.lastIndexOf(".")
  if (separatorIndex >= 0) {
    return state.substring(separatorIndex + 1)
  }
  return state
}
fun syncRoomConnectionLifecycle(room: Room): Boolean {
  val state = normalizeRoomConnectionState(room.state.toString())
  if (state == Global.lastRoomConnectionState) {
    // An unchanged state emits nothing. Staying DISCONNECTED keeps returning false, so polling
    // stops without repeating the disconnected event.
    return state != "DISCONNECTED"
  }
  val previousState = Global.lastRoomConnectionState
  Global.lastRoomConnectionState = state
  if (state == "RECONNECTING" || state == "RESUMING") {
    emitEvent("reconnecting", localizedText("reconnecting"), "", "", false, Global.roomName, false, "network_unstable")
    return true
  }
  if (state == "DISCONNECTED") {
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
    // Only an unplanned disconnect is torn down here. The lifecyclePollGeneration bump below
    // cancels any tick that is already queued.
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
  // Reconnected fires only after a RECONNECTING or RESUMING phase, never on the first CONNECTED.
  if (state == "CONNECTED" && (previousState == "RECONNECTING" || previousState == "RESUMING")) {
    emitEvent("reconnected", "", "", "", false, Global.roomName, false, "network_recovered")
  }
  return true
}
fun emitNativeUiEvent(status: String, callId: String) {
  Log.d(LOG_TAG, "native_ui_click " + status + " callId=" + callId)
  emitEvent(status, "", "", "", false, Global.roomName, false, "", Global.overlayParticipantsJson, callId)
}
fun errorMessage(error: Any?): String {
  if (error == null) {
    return localizedText("unknown_error")
  }
  return error.toString()
}
fun normalizeOverlayLocale(locale: String?): String {
  if (locale == null) {
    return "zh-CN"
  }
  var normalized = locale.trim().toLowerCase()
  // replace swaps one occurrence per call, so repeat until no underscore is left
  while (normalized.indexOf("_") >= 0) {
    normalized = normalized.replace("_", "-")
  }
  // For example, "zh_Hant_TW" normalises to "zh-hant-tw" and maps to "zh-TW". Any tag not listed
  // here, and null, gets "zh-CN".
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
