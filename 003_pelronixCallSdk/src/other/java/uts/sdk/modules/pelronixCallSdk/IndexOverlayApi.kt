/*
 * Exposes call overlay and media controls as function values that read and write shared state in
 * Global and report each outcome through a finish callback carrying a numeric code (0 on success),
 * a message and an event name. UI work is posted with runOnUiThread, and many paths take a
 * snapshot of callGeneration, room and roomGeneration first and compare it again later, so work
 * started for a call that has since been replaced or hung up is dropped. Show and update clear
 * overlaySuppressed and hide sets it, and the posted blocks check it again, so a hide that arrives
 * before posted work runs takes effect. Hangup and camera switching run as promise-wrapped suspend
 * blocks.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room

/**
 * Only one callback is held, so registering a new one replaces the previous one.
 */
val onLiveKitCallEvent: (_: (XmLiveKitCallEvent) -> Unit) -> Unit = { callback ->
  Global.eventCallback = callback
}

val offLiveKitCallEvent: () -> Unit = {
  Global.eventCallback = null
}

val showLiveKitCallOverlay: (_: XmLiveKitCallOverlayOptions) -> Unit = { options ->
  Global.overlaySuppressed = false
  runOnUiThread {
    try {
      // The flag is cleared before posting, so it is true here only if a hide ran in between; the
      // overlay is then left unbuilt but the result is still reported as success.
      if (Global.overlaySuppressed) {
        finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
        return@runOnUiThread
      }
      applyOverlayOptions(options)
      releaseMinimizedVideoLayerNow()
      // A false result means no layer could be created, reported as 1011.
      val ok = ensureVideoLayer(null)
      if (!ok) {
        finishOverlay(options, false, result(1011, localizedText("activity_unavailable"), "overlay_failed"))
        return@runOnUiThread
      }
      syncPreAnswerPreview()
      finishOverlay(options, true, result(0, "ok", "overlay_shown"))
    } catch (error: Throwable) {
      finishOverlay(options, false, result(1011, errorMessage(error), "overlay_failed"))
    }
  }
}

val updateLiveKitCallOverlay: (_: XmLiveKitCallOverlayOptions) -> Unit = { options ->
  Global.overlaySuppressed = false
  runOnUiThread {
    try {
      if (Global.overlaySuppressed) {
        finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
        return@runOnUiThread
      }
      applyOverlayOptions(options)
      releaseMinimizedVideoLayerNow()
      // Update builds the layer only when none exists; an existing layer is refreshed in place,
      // and group overlays also rebuild their grid from the current room. Failures use 1012 where
      // show uses 1013's neighbour 1011.
      if (Global.videoLayer == null) {
        val ok = ensureVideoLayer(null)
        if (!ok) {
          finishOverlay(options, false, result(1012, localizedText("activity_unavailable"), "overlay_update_failed"))
          return@runOnUiThread
        }
      } else {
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

val hideLiveKitCallOverlay: (_: XmLiveKitCallSimpleOptions) -> Unit = { options ->
  Global.overlaySuppressed = true
  try {
    // These values are taken before posting so the UI block can tell, through
    // ownsOverlayOperation, whether the same call and room are still active.
    val generation = Global.callGeneration
    val room = Global.room
    val roomGeneration = Global.roomGeneration
    detachLiveKitVideoRenderers(generation, room, roomGeneration)
    // In overlay mode 2 a hidden overlay is replaced by the minimized video layer
    if (room != null && numberEquals(Global.overlayMode, 2)) {
      runOnUiThread {
        if (!ownsOverlayOperation(generation, room, roomGeneration)) {
          return@runOnUiThread
        }
        // A show or update posted after this hide clears the flag, and the mode may have changed,
        // so both are checked again before the minimized layer is built.
        if (!Global.overlaySuppressed || !numberEquals(Global.overlayMode, 2)) {
          return@runOnUiThread
        }
        ensureMinimizedVideoLayer(room)
      }
    }
    // Success is reported straight away, before the posted minimized-layer work has run.
    finishSimple(options, true, result(0, "ok", "overlay_hidden"))
  } catch (error: Throwable) {
    finishSimple(options, false, result(1013, errorMessage(error), "overlay_hide_failed"))
  }
}

/**
 * Success needs both a released room and an unchanged generation: if a newer hangup or call has
 * moved callGeneration on while releaseRoom was awaited, the result is 1017 cancelled. Exceptions
 * map to 1003.
 */
fun hangupCurrentRoom(options: XmLiveKitCallSimpleOptions, generation: Int): UTSPromise<Unit> = wrapUTSPromise(suspend {
  try {
    val released = releaseRoom(true, false, true, generation).await()
    if (released && isCurrentCall(generation)) {
      finishSimple(options, true, result(0, "ok", "disconnected"))
    } else {
      finishSimple(options, false, result(1017, localizedText("operation_cancelled"), "operation_cancelled"))
    }
  } catch (error: Throwable) {
    finishSimple(options, false, result(1003, errorMessage(error), "disconnect_failed"))
  }
}
)

/**
 * Example: generation 4 becomes 5 and 5 is passed on; a second hangup before the first finishes
 * makes it 6, so the first one reports 1017.
 */
val hangupLiveKitCall: (_: XmLiveKitCallSimpleOptions) -> Unit = { options ->
  // Bumping the generation invalidates pending operations of the current call
  val callGeneration = Global.callGeneration
  Global.callGeneration = callGeneration + 1
  hangupCurrentRoom(options, Global.callGeneration)
}

/**
 * With no room the call fails with 1004; otherwise the success event name depends on videoMode.
 */
val syncLiveKitVideoRenderers: (_: XmLiveKitCallSimpleOptions) -> Unit = { options ->
  if (Global.room == null) {
    finishSimple(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
  } else {
    try {
      syncRoomVideoTracks()
      finishSimple(options, true, result(0, "ok", if (Global.videoMode) "video_render_synced" else "room_state_synced"))
    } catch (error: Throwable) {
      finishSimple(options, false, result(1008, errorMessage(error), "video_render_failed"))
    }
  }
}

val swapLiveKitVideoPane: (_: XmLiveKitCallSimpleOptions) -> Unit = { options ->
  try {
    // A false result is reported as an ignored swap (1014) rather than a failure; only thrown
    // errors give 1015.
    val ok = swapVideoPane()
    if (!ok) {
      finishSimple(options, false, result(1014, localizedText("no_video_to_swap"), "video_pane_swap_ignored"))
    } else {
      finishSimple(options, true, result(0, "ok", "video_pane_swapped"))
    }
  } catch (error: Throwable) {
    finishSimple(options, false, result(1015, errorMessage(error), "video_pane_swap_failed"))
  }
}

val hideLiveKitVideoRenderers: (_: XmLiveKitCallSimpleOptions) -> Unit = { options ->
  try {
    // Uses the current values directly, since nothing here is deferred to check against later.
    detachLiveKitVideoRenderers(Global.callGeneration, Global.room, Global.roomGeneration)
    finishSimple(options, true, result(0, "ok", "video_render_hidden"))
  } catch (error: Throwable) {
    finishSimple(options, false, result(1009, errorMessage(error), "video_render_hide_failed"))
  }
}

val setLiveKitCallDurationText: (_: XmLiveKitCallTextOptions) -> Unit = { options ->
  try {
    val generation = Global.callGeneration
    val room = Global.room
    val roomGeneration = Global.roomGeneration
    runOnUiThread {
      // Skip the update if the call or room changed before the UI thread ran
      if (room != null) {
        // With a room, the same room object and room generation must still be current; without
        // one, no room may have appeared since.
        if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != roomGeneration) {
          return@runOnUiThread
        }
      } else {
        if (!isCurrentCall(generation) || Global.room != null) {
          return@runOnUiThread
        }
      }
      // The text is kept in Global even when no text view exists at the moment.
      Global.overlayDurationText = options.text
      Global.durationTextView?.setText(options.text)
    }
    // Success is reported before the posted update runs, even if that block later skips it.
    finishText(options, true, result(0, "ok", "duration_text_updated"))
  } catch (error: Throwable) {
    finishText(options, false, result(1010, errorMessage(error), "duration_text_failed"))
  }
}

/**
 * foregroundCallId is read before any await, so every foreground update in this block targets the
 * same call. When enabling, the foreground camera is switched on before the camera itself; when
 * disabling, it is switched off only after success.
 */
fun applyCameraEnabled(options: XmLiveKitCallSwitchOptions, room: Room, generation: Int): UTSPromise<Unit> = wrapUTSPromise(suspend {
  val foregroundCallId = Global.foregroundCallId
  try {
    val enabled = options.enabled
    if (enabled) {
      updateCallForegroundCamera(true, foregroundCallId)
    }
    room.localParticipant.setCameraEnabled(enabled).await()
    // After the await the call and room may have changed; then the result is 1004 and no state,
    // event or controls are updated.
    if (isCurrentCall(generation) && Global.room == room && Global.roomGeneration == generation) {
      Global.cameraEnabled = options.enabled
      if (!options.enabled) {
        updateCallForegroundCamera(false, foregroundCallId)
      }
      emitEvent(if (options.enabled) "camera_open" else "camera_closed", "", "", "", options.enabled)
      if (Global.videoMode) {
        syncRoomVideoTracks()
      }
      refreshNativeCallControls()
      finishSwitch(options, true, result(0, "ok", if (options.enabled) "camera_open" else "camera_closed"))
    } else {
      finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
  } catch (error: Throwable) {
    // Rolls back the foreground camera switched on earlier, and ignores errors from it so the 1005
    // result is still reported.
    if (options.enabled) {
      try {
        updateCallForegroundCamera(false, foregroundCallId)
      }
      catch (e: Throwable) {
      }
    }
    finishSwitch(options, false, result(1005, errorMessage(error), "camera_failed"))
  }
}
)

val setLiveKitCameraEnabled: (_: XmLiveKitCallSwitchOptions) -> Unit = { options ->
  val room = Global.room
  val generation = Global.callGeneration
  // Before answering an incoming one-to-one call only the local preview is toggled
  if (room == null && !Global.overlayIsCaller && numberEquals(Global.overlayMode, 2) && Global.overlayStatus == "ringing" && !isGroupOverlay()) {
    // Only the flag and local preview change here; no room is involved.
    Global.cameraEnabled = options.enabled
    syncPreAnswerPreview()
    refreshNativeCallControls()
    finishSwitch(options, true, result(0, "ok", if (options.enabled) "camera_open" else "camera_closed"))
  } else {
    if (room != null && Global.roomGeneration == generation) {
      // Turning the camera off needs no permission check.
      if (!options.enabled) {
        applyCameraEnabled(options, room, generation)
      } else {
        ensureCameraPermission(fun(granted: Boolean){
          // The permission callback can come later, so a stale call is checked first and reported
          // as 1004 ahead of a denial (1001).
          if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
            finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
            return
          }
          if (!granted) {
            finishSwitch(options, false, result(1001, localizedPermissionDenied(localizedText("permission_camera")), "permission_denied"))
            return
          }
          applyCameraEnabled(options, room, generation)
        }
        )
      }
    } else {
      // Reached when there is no room, or when roomGeneration differs from callGeneration.
      finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
  }
}
