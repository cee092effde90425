/*
 * Changes the microphone, speaker and camera of the current LiveKit call, and exposes the call
 * actions to JS. Each switch reads the shared Global room state and reports through finishSwitch
 * or finishSimple with a code: 0 for ok, 1004 for no room, and 1006, 1007 or 1016 for failures. A
 * successful switch also emits an event and refreshes the native controls. The microphone switch
 * is asynchronous, so the room and generation are captured before the await and checked again
 * after it.
 */
package uts.sdk.modules.pelronixCallSdk

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack

// Microphone, speaker and camera switching for the LiveKit call, and the JS-facing wrappers
// for the call actions, each of which forwards its success, fail and complete callbacks.

fun applyMicrophoneEnabled(options: XmLiveKitCallSwitchOptions, room: Room, generation: Int): UTSPromise<Unit> {
    // The block runs inside a UTS promise so await can suspend until LiveKit finishes. Every path,
    // including a thrown error, ends in exactly one finishSwitch call.
    return wrapUTSPromise {
                try {
            await(room.localParticipant.setMicrophoneEnabled(options.enabled))
            // While awaiting, the call may have ended or a new room may have replaced it. State is
            // written only if both the room and the generation captured earlier are still current.
            // Otherwise 1004 is reported, even though the old room's microphone did change.
            if (isCurrentCall(generation) && Global.room == room && Global.roomGeneration == generation) {
                Global.microphoneEnabled = options.enabled
                emitEvent(
                    if (options.enabled) "microphone_open" else "microphone_closed",
                    "",
                    "",
                    "",
                    options.enabled
                )
                refreshNativeCallControls()
                // The result's type string is the same name as the event emitted above.
                finishSwitch(options, true, result(0, "ok", if (options.enabled) "microphone_open" else "microphone_closed"))
            } else {
                finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
            }
        } catch (error: Throwable) {
            // Any failure from LiveKit is reported as 1006, carrying the error's own message.
            finishSwitch(options, false, result(1006, errorMessage(error), "microphone_failed"))
        }
    }
}

/**
 * A room whose roomGeneration differs from callGeneration belongs to another call, so 1004 is
 * reported without touching it. The promise from applyMicrophoneEnabled is not used; the caller
 * learns the outcome only through the option callbacks.
 */
val setLiveKitMicrophoneEnabled: (XmLiveKitCallSwitchOptions) -> Unit = fun(options: XmLiveKitCallSwitchOptions){
    val room = Global.room
    val generation = Global.callGeneration
    if (room == null || Global.roomGeneration != generation) {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
        return
    }
    applyMicrophoneEnabled(options, room, generation)
}

/**
 * Speaker routing is applied synchronously. applySpeaker returning false becomes code 1016, and in
 * that case no event is emitted.
 */
val setLiveKitSpeakerEnabled: (XmLiveKitCallSwitchOptions) -> Unit = fun(options: XmLiveKitCallSwitchOptions){
    val room = Global.room
    if (room == null) {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
        return
    }
    if (!applySpeaker(room, options.enabled)) {
        finishSwitch(options, false, result(1016, localizedText("speaker_unavailable"), "speaker_unavailable"))
        return
    }
    emitEvent(
        if (options.enabled) "speaker_open" else "speaker_closed",
        "",
        "",
        "",
        options.enabled
    )
    refreshNativeCallControls()
    finishSwitch(options, true, result(0, "ok", if (options.enabled) "speaker_open" else "speaker_closed"))
}

/**
 * There are two paths. With no room, only the pre-answer CameraX preview of a ringing incoming
 * call can switch. With a room, the LiveKit local video track switches between front and back.
 */
fun switchCameraTrack(options: XmLiveKitCallSimpleOptions) {
    val room = Global.room
    if (room == null) {
        // Without a room, a ringing incoming call only switches its pre-answer camera preview.
        if (Global.overlayIsCaller.not() && numberEquals(Global.overlayMode, 2) && Global.overlayStatus == "ringing" && isGroupOverlay().not()) {
            val ctx = UTSAndroid.getUniActivity()
            val provider = Global.preAnswerPreviewProvider
            val view = Global.preAnswerPreviewView
            // The preference is flipped before binding so the selector below picks the other
            // camera. If the activity, provider or view is missing, the flip is kept and success
            // is still reported.
            Global.preferFrontCamera = Global.preferFrontCamera.not()
            if (ctx == null || provider == null || view == null) {
                finishSimple(options, true, result(0, "ok", "camera_switched"))
                return
            }
            // Binding runs on the UI thread, so the callback fires after this function has already
            // returned.
            runOnUiThread {
                try {
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // unbindAll drops the current binding, so only the newly selected camera stays
                    // bound to the activity's lifecycle.
                    provider.unbindAll()
                    provider.bindToLifecycle(ctx as LifecycleOwner, if (Global.preferFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, preview)
                    finishSimple(options, true, result(0, "ok", "camera_switched"))
                } catch (error: Throwable) {
                    // The flip is undone so that preferFrontCamera still matches the camera
                    // actually showing.
                    Global.preferFrontCamera = Global.preferFrontCamera.not()
                    finishSimple(options, false, result(1007, errorMessage(error), "switch_failed"))
                }
            }
            return
        }
        // Every other no-room case, such as a caller, a group call or a non-ringing overlay, ends
        // here.
        finishSimple(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
        return
    }
    try {
        val track = readLocalVideoTrack(room)
        // A missing track or one of another type is reported as 1007 with the no_camera_to_switch
        // text.
        if (track !is LocalVideoTrack) {
            finishSimple(options, false, result(1007, localizedText("no_camera_to_switch"), "switch_failed"))
            return
        }
        // The first switch in a call seeds the preference from the track's real position. An
        // unknown position keeps the current preference. Example: a BACK track sets
        // preferFrontCamera to false, so the next position is FRONT.
        if (!Global.cameraSwitchInitialized) {
            Global.preferFrontCamera = if (track.options.position == CameraPosition.BACK) false else if (track.options.position == CameraPosition.FRONT) true else Global.preferFrontCamera
            Global.cameraSwitchInitialized = true
        }
        // The next position is the opposite of the preference. Example: preferFrontCamera true
        // gives BACK, and the line below then sets it to false.
        val nextPosition = if (Global.preferFrontCamera) CameraPosition.BACK else CameraPosition.FRONT
        track.switchCamera(null, nextPosition)
        // The preference is updated only after switchCamera returns without throwing, so a failure
        // leaves it unchanged.
        Global.preferFrontCamera = nextPosition == CameraPosition.FRONT
        Global.cameraEnabled = true
        // In video mode the views are synced with the room's tracks again after the switch.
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

val switchLiveKitCamera: (XmLiveKitCallSimpleOptions) -> Unit = fun(options: XmLiveKitCallSimpleOptions){
    switchCameraTrack(options)
}
fun isLiveKitCallAvailableByJs(): kotlin.Boolean {
    return isLiveKitCallAvailable()
}
/**
 * Each callback wrapper reads the JS callback when it fires and does nothing if that callback was
 * not supplied.
 */
fun bringLiveKitCallToForegroundByJs(option: XmLiveKitCallForegroundOptionsJSONObject) {
    bringLiveKitCallToForeground(XmLiveKitCallForegroundOptions(
        callId = option.callId,
        video = option.video,
        `success` = fun(res){
            val success = option.`success`
            if (success != null) {
                success(res)
            }
        },
        `fail` = fun(res){
            val fail = option.`fail`
            if (fail != null) {
                fail(res)
            }
        },
        `complete` = fun(res){
            val complete = option.`complete`
            if (complete != null) {
                complete(res)
            }
        }
    ))
}
/**
 * Works like the foreground wrapper above; only callId is copied alongside the callbacks.
 */
fun dismissLiveKitIncomingCallNotificationByJs(option: XmLiveKitCallNotificationOptionsJSONObject) {
    dismissLiveKitIncomingCallNotification(XmLiveKitCallNotificationOptions(
        callId = option.callId,
        `success` = fun(res){
            val success = option.`success`
            if (success != null) {
                success(res)
            }
        },
        `fail` = fun(res){
            val fail = option.`fail`
            if (fail != null) {
                fail(res)
            }
        },
        `complete` = fun(res){
            val complete = option.`complete`
            if (complete != null) {
                complete(res)
            }
        }
    ))
}
fun canUseLiveKitIncomingFullScreenIntentByJs(): kotlin.Boolean {
    return canUseLiveKitIncomingFullScreenIntent()
}
/**
 * The JS object supplies no data fields, only the three callbacks.
 */
fun openLiveKitIncomingFullScreenIntentSettingsByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    openLiveKitIncomingFullScreenIntentSettings(XmLiveKitCallSimpleOptions(
        `success` = fun(res){
            val success = option.`success`
            if (success != null) {
                success(res)
            }
        },
        `fail` = fun(res){
            val fail = option.`fail`
            if (fail != null) {
                fail(res)
            }
        },
        `complete` = fun(res){
            val complete = option.`complete`
            if (complete != null) {
                complete(res)
            }
        }
    ))
}
/**
 * The video flag is passed through unchanged alongside the callbacks.
 */
fun requestLiveKitCallPermissionByJs(option: XmLiveKitCallPermissionOptionsJSONObject) {
    requestLiveKitCallPermission(XmLiveKitCallPermissionOptions(
        video = option.video,
        `success` = fun(res){
            val success = option.`success`
            if (success != null) {
                success(res)
            }
        },
        `fail` = fun(res){
            val fail = option.`fail`
            if (fail != null) {
                fail(res)
            }
        },
        `complete` = fun(res){
            val complete = option.`complete`
            if (complete != null) {
                complete(res)
            }
        }
    ))
}
/**
 * Every connection and call field is copied one to one; only the callbacks are wrapped.
 */
fun startLiveKitCallByJs(option: XmLiveKitCallStartOptionsJSONObject) {
    startLiveKitCall(XmLiveKitCallStartOptions(
        callId = option.callId,
        liveKitUrl = option.liveKitUrl,
        token = option.token,
        roomName = option.roomName,
        userId = option.userId,
        userName = option.userName,
        mode = option.mode,
        isCaller = option.isCaller,
        cameraEnabled = option.cameraEnabled,
        `success` = fun(res){
            val success = option.`success`
            if (success != null) {
                success(res)
            }
        },
        `fail` = fun(res){
            val fail = option.`fail`
            if (fail != null) {
                fail(res)
            }
        },
        `complete` = fun(res){
            val complete = option.`complete`
            if (complete != null) {
                complete(res)
            }
        }
    ))
}
fun onLiveKitCallEventByJs(callback: UTSCallback) {
    // The Kotlin listener is cached on the callback so the same JS function maps to the same listener.
    if (callback.fnJS == null) {
        // The wrapper is built only on the first registration and then reused by later ones.
        callback.fnJS = fun(event: XmLiveKitCallEvent){
            // Each event object is passed to the JS function as it is.
            callback(event)
        }
    }
    // fnJS must hold a one-argument event function at this point, or the cast throws.
    onLiveKitCallEvent(callback.fnJS as (event: XmLiveKitCallEvent) -> Unit)
}
