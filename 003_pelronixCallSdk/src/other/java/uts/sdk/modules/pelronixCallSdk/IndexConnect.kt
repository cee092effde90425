/*
 * Starts a LiveKit call as a chain of promises. startLiveKitCall takes a new generation.
 * beginStart releases any earlier room and asks for permission. startAfterPermission starts the
 * foreground service and calls connectRoom, which creates the room and turns on the microphone and
 * camera. After each await, the chain checks isCurrentCall(generation) and the Global room fields,
 * so a newer start or a hang-up makes the older chain dispose its room and finish as cancelled.
 * Shared state lives in Global: connectingRoom during connect, then room, roomGeneration and
 * per-call flags once connected.
 */
package uts.sdk.modules.pelronixCallSdk

import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.LiveKit

/**
 * Resolves true only when the room is fully set up for this generation. It resolves false when the
 * call was superseded and the room was disposed. It throws when there is no context, the connect
 * fails, or the room SID is empty.
 */
fun connectRoom(options: XmLiveKitCallStartOptions, generation: Int): UTSPromise<Boolean> { return wrapUTSPromise(suspend w@{
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        throw UTSError("Android context unavailable")
    }
    if (!isCurrentCall(generation)) {
        return@w false
    }
    val room = LiveKit.create(context)
    // The room is registered as connecting before the connect await, so a newer start or a hang-up
    // can find it and cancel it while the await is pending.
    Global.connectingRoom = room
    Global.connectingRoomGeneration = generation
    try {
        await(room.connect(options.liveKitUrl, options.token))
    }
    catch (e: Throwable) {
        val error = e
        // The connecting slot is cleared only if it still holds this room, because a newer start
        // may already have put its own room there.
        if ((Global.connectingRoom == room) && (Global.connectingRoomGeneration == generation)) {
            Global.connectingRoom = null
            Global.connectingRoomGeneration = 0 - 1
        }
        disposeRoom(room, "connect_failed")
        throw error
    }
    // Every await may outlive the call; a newer start or a hang-up cancels this room.
    if (!isCurrentCall(generation) || (Global.connectingRoom != room)) {
        disposeCancelledRoom(room, generation, "connect_cancelled")
        return@w false
    }
    val sid = await(readRoomId(room))
    if (!isCurrentCall(generation) || (Global.connectingRoom != room) || (Global.connectingRoomGeneration != generation)) {
        disposeCancelledRoom(room, generation, "sid_cancelled")
        return@w false
    }
    // An empty SID is thrown as an error, so startAfterPermission reports it as connect_failed
    // instead of a cancellation.
    if (sid == "") {
        disposeCancelledRoom(room, generation, "sid_unavailable")
        throw UTSError("LiveKit room SID unavailable")
    }
    // The room moves from the connecting slot to the active slot, and the per-call flags are reset
    // before any media is enabled.
    Global.connectingRoom = null
    Global.connectingRoomGeneration = 0 - 1
    Global.room = room
    Global.roomGeneration = generation
    Global.roomName = options.roomName
    Global.roomId = sid
    Global.lastRoomConnectionState = "CONNECTING"
    Global.intentionalDisconnect = false
    Global.localUserId = options.userId
    // Video mode is on when mode equals 2 or when isGroupOverlay() is true.
    Global.videoMode = numberEquals(options.mode, 2) || isGroupOverlay()
    Global.mainPaneLocal = false
    Global.cameraSwitchInitialized = false
    Global.cameraEnabled = false
    // If routing to the speaker did not succeed here, it is tried once more after the microphone
    // is enabled.
    val speakersOn = applySpeaker(room, true)
    emitEvent("connected")
    val local = room.localParticipant
    await(local.setMicrophoneEnabled(true))
    // From here on the room sits in Global.room, so the checks compare Global.room and
    // roomGeneration instead of the connecting slot.
    if (!isCurrentCall(generation) || (Global.room != room) || (Global.roomGeneration != generation)) {
        disposeCancelledRoom(room, generation, "microphone_cancelled")
        return@w false
    }
    Global.microphoneEnabled = true
    emitEvent("microphone_open", "", "", "", true)
    if (!speakersOn) {
        applySpeaker(room, true)
    }
    val shouldEnableCamera = initialCameraEnabled(options)
    if (shouldEnableCamera) {
        await((room.localParticipant).setCameraEnabled(true))
        if (!isCurrentCall(generation) || (Global.room != room) || (Global.roomGeneration != generation)) {
            disposeCancelledRoom(room, generation, "camera_cancelled")
            return@w false
        }
        Global.cameraEnabled = true
        emitEvent("camera_open", "", "", "", true)
    }
    // Mode 2 syncs the room's video tracks; otherwise a group overlay syncs the group tracks.
    if (numberEquals(options.mode, 2)) {
        syncRoomVideoTracks()
    }
    else if (isGroupOverlay()) {
        syncGroupVideoTracks()
    }
    if (!isCurrentCall(generation) || (Global.room != room) || (Global.roomGeneration != generation)) {
        disposeCancelledRoom(room, generation, "route_cancelled")
        return@w false
    }
    scheduleRoomLifecyclePolling()
    refreshNativeCallControls()
    return@w true
}) }
fun startAfterPermission(options: XmLiveKitCallStartOptions, generation: Int): UTSPromise<Unit> { return wrapUTSPromise(suspend w@{
    try {
        if (!isCurrentCall(generation)) {
            finishCancelledStart(options, generation)
            return@w
        }
        // The foreground service starts before connecting, with the camera flag computed by
        // initialCameraEnabled.
        startCallForegroundService(options.callId, initialCameraEnabled(options))
        val connected = await(connectRoom(options, generation))
        if (connected && isCurrentCall(generation)) {
            finishStartOnce(options, generation, true, result(0, "ok", "connected"))
        }
        else {
            finishCancelledStart(options, generation)
        }
    }
    catch (connectError: Throwable) {
        if (!isCurrentCall(generation)) {
            finishCancelledStart(options, generation)
            return@w
        }
        // The room is released before the failure is reported. Because the release awaits, the
        // generation is checked again afterwards.
        await(releaseRoom(false, false, true, generation))
        if (!isCurrentCall(generation)) {
            finishCancelledStart(options, generation)
            return@w
        }
        Log.w(LOG_TAG, "livekit_connect_failed " + errorMessage(connectError))
        // Code 1002 marks a connection failure, and code 1001 below marks a denied permission.
        finishStartOnce(options, generation, false, result(1002, localizedText("connection_failed"), "connect_failed"))
    }
}) }
fun beginStart(options: XmLiveKitCallStartOptions, generation: Int): UTSPromise<Unit> { return wrapUTSPromise(suspend w@{
    if (!isCurrentCall(generation)) {
        finishCancelledStart(options, generation)
        return@w
    }
    // The cleanup flag is true when either the active slot or the connecting slot holds a room.
    val cleanupPreviousRoom = ((Global.room != null) || (Global.connectingRoom != null))
    await(releaseRoom(false, false, cleanupPreviousRoom, generation))
    if (!isCurrentCall(generation)) {
        finishCancelledStart(options, generation)
        return@w
    }
    // Whatever Global.room still holds after the release is passed, with its generation, to
    // stopPreAnswerPreview.
    val previewRoom = Global.room
    val previewGeneration = Global.roomGeneration
    stopPreAnswerPreview(generation, previewRoom, previewGeneration)
    val shouldCamera = initialCameraEnabled(options)
    // The callback may run later, so it checks the generation again before acting.
    ensurePermission(shouldCamera, fun(granted: Boolean){
        if (!isCurrentCall(generation)) {
            finishCancelledStart(options, generation)
            return
        }
        if (!granted) {
            val permissionDenied = if (shouldCamera) {
                localizedPermissionDenied(localizedText("permission_camera_microphone"))
            }
            else {
                localizedPermissionDenied(localizedText("permission_microphone"))
            }
            emitEvent("permission_denied", permissionDenied)
            finishStartOnce(options, generation, false, result(1001, permissionDenied, "permission_denied"))
            return
        }
        // This promise is not awaited, and its outcome is reported through finishStartOnce or
        // finishCancelledStart.
        startAfterPermission(options, generation)
    }
    )
}) }
// Each start takes a new generation, so older in-flight starts see themselves as cancelled.
val startLiveKitCall: (options: XmLiveKitCallStartOptions) -> Unit = fun(options: XmLiveKitCallStartOptions) {
    Global.callGeneration = Global.callGeneration + 1
    beginStart(options, Global.callGeneration)
}
val onLiveKitCallEvent: (callback: (XmLiveKitCallEvent) -> Unit) -> Unit = fun(callback: (XmLiveKitCallEvent) -> Unit) {
    // Only one callback is kept, and setting a new one replaces the previous one.
    Global.callEventCallback = callback
}
