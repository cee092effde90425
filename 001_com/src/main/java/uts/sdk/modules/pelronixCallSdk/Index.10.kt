package uts.sdk.modules.pelronixCallSdk

import android.content.Context
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room

val bringLiveKitCallToForeground: (options: XmLiveKitCallForegroundOptions) -> Unit = { _ -> }
val dismissLiveKitIncomingCallNotification: (options: XmLiveKitCallNotificationOptions) -> Unit = { _ -> }
/**
 * Always false, so full-screen incoming-call intents are reported unavailable.
 */
val canUseLiveKitIncomingFullScreenIntent: () -> Boolean = { false }
val openLiveKitIncomingFullScreenIntentSettings: (options: XmLiveKitCallSimpleOptions) -> Unit = { _ -> }
val requestLiveKitCallPermission: (options: XmLiveKitCallPermissionOptions) -> Unit = { _ -> }

/**
 * Returns true once ownership holds at call time, even if the queued UI teardown later finds a
 * newer owner and skips. Returns false without stopping the preview.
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
		val unsafeMainRenderer: TextureViewRenderer? = Global.mainRenderer
		val unsafePipRenderer: TextureViewRenderer? = Global.pipRenderer
		// Each renderer is detached from its track before release, so the track never draws into a
		// released view.
		if (unsafeMainRenderer != null) {
			Global.mainVideoTrack?.removeRenderer(unsafeMainRenderer)
			unsafeMainRenderer.release()
		}
		if (unsafePipRenderer != null) {
			Global.pipVideoTrack?.removeRenderer(unsafePipRenderer)
			unsafePipRenderer.release()
		}
		val unsafeRenderLayer: FrameLayout? = Global.videoLayer
		if (unsafeRenderLayer != null) {
			val parent: ViewParent? = unsafeRenderLayer.parent
			if (parent != null) {
				(parent as ViewGroup).removeView(unsafeRenderLayer)
			}
		}
		// Remove every room-bound UI reference after its renderer is finalized.
		Global.videoLayer = null
		// Cleared only after the renderers are released above, so no slot points at a finalized
		// view.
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

fun stopCallForegroundService() {
	val foreground_call_id = Global.foregroundCallId
	// The id is cleared before stopping, so a second call finds it empty and does nothing.
	Global.foregroundCallId = ""
	val app_context: Context? = UTSAndroid.getAppContext()
	if (app_context != null && foreground_call_id != "") {
		PelroNixCallForegroundService.stop(app_context, foreground_call_id)
	}
}

@Throws(UTSError::class)
fun startCallForegroundService(callId: String, cameraEnabled: Boolean) {
	val app_context: Context? = UTSAndroid.getAppContext()
	// Throws without a context or call id. The id is recorded only after start returns, so a
	// failed start leaves nothing to stop.
	if (app_context == null || callId == "") {
		throw UTSError("Call foreground service unavailable")
	}
	PelroNixCallForegroundService.start(app_context, callId, cameraEnabled)
	Global.foregroundCallId = callId
}

fun updateCallForegroundCamera(cameraEnabled: Boolean, expectedCallId: String) {
	val app_context: Context? = UTSAndroid.getAppContext()
	// Only the call that owns the running service may change its camera flag. Start is reused to
	// push the new value.
	if (app_context == null || expectedCallId == "" || Global.foregroundCallId != expectedCallId) {
		return
	}
	PelroNixCallForegroundService.start(app_context, expectedCallId, cameraEnabled)
}

fun releaseRoom(emitDisconnected: Boolean = true, invalidateCall: Boolean = true, removeOverlay: Boolean = true, expectedGeneration: Int = -1): UTSPromise<Boolean> = wrapUTSPromise() {
		// A non-negative expectedGeneration makes the release apply only to that call. The default
		// of -1 releases unconditionally.
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		// Capture every resource that the teardown owns before the global slots change.
		val active_room = Global.room
		val active_generation = Global.roomGeneration
		val connecting_room = Global.connectingRoom
		val connecting_generation = Global.connectingRoomGeneration
		val active_room_name = Global.roomName
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		// Set before disposal, so disconnect events raised during teardown are marked as
		// intentional.
		Global.intentionalDisconnect = true
		stopCallForegroundService()
		// Invalidate every older operation before releasing UI or native resources.
		if (invalidateCall) {
			Global.callGeneration += 1
		}
		Global.lifecyclePollGeneration += 1
		// Clear only the resources that this teardown owns.
		if (Global.room == active_room && Global.roomGeneration == active_generation) {
			Global.room = null
			Global.roomGeneration = -1
		}
		if (Global.connectingRoom == connecting_room && Global.connectingRoomGeneration == connecting_generation) {
			Global.connectingRoom = null
			Global.connectingRoomGeneration = -1
		}
		if (removeOverlay) {
			detachLiveKitVideoRenderers(Global.callGeneration, null, -1)
		}
		if (active_room != null) {
			disposeRoom(active_room, "active")
			if (emitDisconnected) {
				emitEvent("disconnected", "", "", "", false, active_room_name, Global.intentionalDisconnect, "local_hangup")
			}
		}
		// When both slots hold the same room, it is disposed only once.
		if (connecting_room != null && connecting_room != active_room) {
			disposeRoom(connecting_room, "connecting")
		}
		// Reset public call state only while this call is still the current one.
		if (expectedGeneration < 0 || isCurrentCall(expectedGeneration)) {
			Global.roomName = ""
			Global.roomId = ""
			Global.lastRoomConnectionState = ""
			Global.cameraEnabled = false
			Global.microphoneEnabled = false
			Global.speakerEnabled = false
			Global.videoMode = false
			Global.mainPaneLocal = false
			// The front-camera preference survives releases that keep the overlay.
			if (removeOverlay) {
				Global.preferFrontCamera = true
			}
			Global.cameraSwitchInitialized = false
			Global.remoteParticipantIds = UTSArray()
		}
		return@wrapUTSPromise true
}

/**
 * The camera starts on only when mode is 2 and cameraEnabled is set.
 */
fun initialCameraEnabled(options: XmLiveKitCallStartOptions): Boolean =
	options.mode == 2 && if (options.cameraEnabled) { true } else { false }
