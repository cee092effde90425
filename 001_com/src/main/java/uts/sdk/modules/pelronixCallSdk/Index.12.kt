package uts.sdk.modules.pelronixCallSdk

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack

val startLiveKitCall: (options: XmLiveKitCallStartOptions) -> Unit = { _ -> }
val onLiveKitCallEvent: (callback: (event: XmLiveKitCallEvent) -> Unit) -> Unit = { _ -> }
val offLiveKitCallEvent: () -> Unit = { }
val showLiveKitCallOverlay: (options: XmLiveKitCallOverlayOptions) -> Unit = { _ -> }
val updateLiveKitCallOverlay: (options: XmLiveKitCallOverlayOptions) -> Unit = { _ -> }
val hideLiveKitCallOverlay: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val hangupLiveKitCall: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val syncLiveKitVideoRenderers: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val swapLiveKitVideoPane: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val hideLiveKitVideoRenderers: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val setLiveKitCallDurationText: (options: XmLiveKitCallTextOptions) -> Unit = { _ -> }
val setLiveKitCameraEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit = { _ -> }
val setLiveKitMicrophoneEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit = { _ -> }
val setLiveKitSpeakerEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit = { _ -> }

fun hangupCurrentRoom(options: XmLiveKitCallSimpleOptions, generation: Int): UTSPromise<Unit> {
	return wrapUTSPromise {
		try {
			val ok = await(releaseRoom(true, false, true, generation))
			// A call replaced during release counts as cancelled, not disconnected.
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

fun applyCameraEnabled(options: XmLiveKitCallSwitchOptions, room: Room, generation: Int): UTSPromise<Unit> {
	return wrapUTSPromise {
		val callId = Global.foregroundCallId
		try {
			if (options.enabled) {
				// When enabling, the foreground camera state is raised before capture starts; when
				// disabling, it is lowered only after the call is confirmed still current.
				updateCallForegroundCamera(true, callId)
			}
			await(room.localParticipant.setCameraEnabled(options.enabled))
			// The room or call may have changed during the await; a stale result is reported as
			// not connected and leaves global state untouched.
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
			// Roll back the foreground camera state raised above, ignoring errors so the failure
			// result is still delivered.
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
			// The preference flips before the preview check, so with no preview bound the choice
			// is only recorded and still reported as success, to be used when the preview is
			// created.
			Global.preferFrontCamera = !Global.preferFrontCamera
			if (activity == null || provider == null || previewView == null) {
				finishSimple(options, true, result(0, "ok", "camera_switched"))
				return
			}
			runOnUiThread {
				try {
					val preview = Preview.Builder().build()
					preview.setSurfaceProvider(previewView.getSurfaceProvider())
					// Unbind everything first so only one camera use case stays bound to the
					// activity.
					provider.unbindAll()
					val selector = if (Global.preferFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
					provider.bindToLifecycle(activity as LifecycleOwner, selector, preview)
					finishSimple(options, true, result(0, "ok", "camera_switched"))
				} catch (error: Throwable) {
					// Undo the flip so the stored preference keeps matching the camera actually
					// bound.
					Global.preferFrontCamera = !Global.preferFrontCamera
					finishSimple(options, false, result(1007, errorMessage(error), "switch_failed"))
				}
			}
			// The result is delivered from the UI-thread block, so stop here rather than falling
			// through to the not-connected failure.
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
		// Seed the preference once from the track's real position; later switches toggle from the
		// stored value.
		if (!Global.cameraSwitchInitialized) {
			when (track.options.position) {
				CameraPosition.BACK -> Global.preferFrontCamera = false
				CameraPosition.FRONT -> Global.preferFrontCamera = true
				else -> {}
			}
			Global.cameraSwitchInitialized = true
		}
		// Always move to the side opposite the current preference, e.g. FRONT preferred gives
		// BACK.
		val nextPosition = if (Global.preferFrontCamera) CameraPosition.BACK else CameraPosition.FRONT
		track.switchCamera(null, nextPosition)
		Global.preferFrontCamera = nextPosition == CameraPosition.FRONT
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
