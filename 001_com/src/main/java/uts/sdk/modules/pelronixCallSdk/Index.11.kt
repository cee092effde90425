package uts.sdk.modules.pelronixCallSdk

import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.LiveKit

// Connects a new LiveKit room for the given call generation. Resolves false when the call
// was superseded or cancelled while connecting, true once the room is live.
fun connectRoom(
  options: XmLiveKitCallStartOptions,
  generation: Int
): UTSPromise<Boolean> {
  return wrapUTSPromise {
      val context = UTSAndroid.getAppContext() ?: throw UTSError("Android context unavailable")
      if (!isCurrentCall(generation)) return@wrapUTSPromise false
      val room = LiveKit.create(context)
      // Publishing the room before connecting lets cancellation paths find and dispose it while
      // connect is still pending.
      Global.connectingRoom = room
      Global.connectingRoomGeneration = generation
      try {
    await(room.connect(options.liveKitUrl, options.token))
      } catch (error: Throwable) {
          // Another start may already have replaced the connecting slot, so it is cleared only
          // while it still holds this room and generation.
          if (Global.connectingRoom == room && Global.connectingRoomGeneration == generation) {
              Global.connectingRoom = null
              Global.connectingRoomGeneration = -1
          }
          disposeRoom(room, "connect_failed")
          throw error
      }
      // Each await can outlive the call. After every suspension the generation and room identity
      // are checked again, and a stale room is disposed instead of being promoted.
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
      // A room that connected but has no SID is treated as a failure. It is disposed and an error
      // is thrown, not reported as a cancellation.
      if (roomId.isEmpty()) {
          disposeCancelledRoom(room, generation, "sid_unavailable")
          throw UTSError("LiveKit room SID unavailable")
      }
      // The room moves from the connecting slot to the live slot. From here on, checks compare
      // Global.room and Global.roomGeneration instead.
      Global.connectingRoom = null
      Global.connectingRoomGeneration = -1
      Global.room = room
      Global.roomGeneration = generation
      Global.roomName = options.roomName
      Global.roomId = roomId
      Global.lastRoomConnectionState = "CONNECTING"
      Global.intentionalDisconnect = false
      Global.localUserId = options.userId
      Global.videoMode = options.mode == 2 || isGroupOverlay()
      Global.mainPaneLocal = false
      Global.cameraSwitchInitialized = false
      Global.cameraEnabled = false
      val speakerEnabled = applySpeaker(room, true)
      emitEvent("connected")
      val localParticipant = room.localParticipant
      await(localParticipant.setMicrophoneEnabled(enabled = true))
      if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
          disposeCancelledRoom(room, generation, "microphone_cancelled")
          return@wrapUTSPromise false
      }
      Global.microphoneEnabled = true
      emitEvent("microphone_open", "", "", "", true)
      // If the first speaker attempt, made before the microphone was enabled, returned false, it
      // is applied once more now.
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
      if (options.mode == 2) {
          syncRoomVideoTracks()
      } else if (isGroupOverlay()) {
          syncGroupVideoTracks()
      }
      if (!isCurrentCall(generation) || Global.room != room || Global.roomGeneration != generation) {
          disposeCancelledRoom(room, generation, "route_cancelled")
          return@wrapUTSPromise false
      }
      scheduleRoomLifecyclePolling()
      refreshNativeCallControls()
      // Resolves true only after every post-connect step has passed its generation check.
      true
  } as UTSPromise<Boolean>
}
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
          // False from connectRoom means the call was superseded. Even a true result is
          // re-checked, because the call may end after the room is live.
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
          // A failure on a call that is no longer current is reported as a cancellation, not as
          // connection_failed.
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
          // Releasing the room suspends, so the generation is checked again before reporting the
          // failure.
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
fun beginStart(options: XmLiveKitCallStartOptions, generation: Int): UTSPromise<Unit> {
  return wrapUTSPromise {
      if (!isCurrentCall(generation)) {
          finishCancelledStart(options, generation)
          return@wrapUTSPromise
      }
      // The overlay is removed only when a live or connecting room existed.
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
      stopPreAnswerPreview(generation, Global.room, Global.roomGeneration)
      val shouldEnableCamera = initialCameraEnabled(options)
      // The permission result can arrive after the call was replaced, so the callback checks the
      // generation before acting.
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
          startAfterPermission(options, generation)
      }
  }
}
