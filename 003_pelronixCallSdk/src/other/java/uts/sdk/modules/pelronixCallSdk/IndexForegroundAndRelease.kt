/*
 * Exposes the call module's top-level entry points: incoming-call notification helpers, a
 * permission precheck, foreground-service control and call teardown. Most option-based entry
 * points report through the options' callbacks, invoking success or fail first and complete last
 * with the same result object. All of them read and write the shared Global state. releaseRoom
 * snapshots the room fields, advances generation counters, and clears room slots only if they
 * still hold the snapshot. It then detaches renderers and disposes rooms, so work from an older
 * call cannot clobber a newer one.
 */
package uts.sdk.modules.pelronixCallSdk

import android.content.Context
import android.view.ViewGroup
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import io.livekit.android.room.Room

/**
 * True only when mode numerically equals 2 and cameraEnabled is set; for example, mode 1 with
 * cameraEnabled true gives false.
 */
fun initialCameraEnabled(options: XmLiveKitCallStartOptions):Boolean {
	return numberEquals(options.mode, 2) && options.cameraEnabled
}

/**
 * Missing context and thrown errors both yield code 1011 with different reasons, while success
 * yields code 0.
 */
val bringLiveKitCallToForeground: (XmLiveKitCallForegroundOptions) -> Unit = fun(options: XmLiveKitCallForegroundOptions) {
	val activity = UTSAndroid.getUniActivity()
	try {
		val context = if (activity != null) {
			activity as Context
		} else {
			UTSAndroid.getAppContext()
		}
		if (context == null) {
			val error = result(1011, localizedText("activity_unavailable"), "activity_unavailable")
			options.fail?.invoke(error)
			options.complete?.invoke(error)
			return
		}
		// Activity 不存在时退回 ApplicationContext 展示来电通知；Activity 存在时再把任务切到前台。
		PelroNixIncomingCallNotifier.show(context, options.callId, options.video)
		// The task is moved to the front only when a real Activity exists; the application-context
		// fallback shows the notification alone.
		if (activity != null) {
			PelroNixIncomingCallNotifier.bringTaskToFront(activity)
		}
		val ok = result(0, "ok", "incoming_notification")
		options.success?.invoke(ok)
		options.complete?.invoke(ok)
	} catch (error: Throwable) {
		val failed = result(1011, errorMessage(error), "incoming_notification_failed")
		options.fail?.invoke(failed)
		options.complete?.invoke(failed)
	}
}

// 这里只移除对应 callId 的系统通知，使用 ApplicationContext，不依赖 Activity。
val dismissLiveKitIncomingCallNotification = fun(options: XmLiveKitCallNotificationOptions) {
	// Without an application context nothing is dismissed, yet success and complete still receive
	// a code 0 result.
	val context = UTSAndroid.getAppContext()
	if (context != null) {
		PelroNixIncomingCallNotifier.dismiss(context, options.callId)
	}
	val ok = result(0, "ok", "notification_dismissed")
	options.success?.invoke(ok)
	options.complete?.invoke(ok)
}

/**
 * Returns false without asking the notifier when neither an Activity nor an application context is
 * available.
 */
val canUseLiveKitIncomingFullScreenIntent = fun():Boolean {
	val activity = UTSAndroid.getUniActivity()
	val context = if (activity != null) {
		activity as Context
	} else {
		UTSAndroid.getAppContext()
	}
	return context != null && PelroNixIncomingCallNotifier.canUseFullScreenIntent(context)
}

// 打开系统的全屏通知授权页，需要可用的 Activity。
val openLiveKitIncomingFullScreenIntentSettings = fun(options: XmLiveKitCallSimpleOptions) {
	// The elvis branch reports failure through finishSimple and leaves before any settings call is
	// attempted.
	val activity = UTSAndroid.getUniActivity() ?: return finishSimple(options, false, result(1011, localizedText("activity_unavailable"), "activity_unavailable"))
	try {
		PelroNixIncomingCallNotifier.openFullScreenIntentSettings(activity)
		finishSimple(options, true, result(0, "ok", "settings_opened"))
	} catch (error: Throwable) {
		finishSimple(options, false, result(1011, errorMessage(error), "settings_unavailable"))
	}
}

// 原生顶层权限入口，用于在创建通话前预检权限并得到明确的 permission_denied 结果。
val requestLiveKitCallPermission = fun(options: XmLiveKitCallPermissionOptions) {
	// Granted yields code 0; denied yields code 1001 with a message naming the permissions that
	// were requested.
	ensurePermission(options.video) { granted ->
		if (granted) {
			val ok = result(0, "ok", "granted")
			options.success?.invoke(ok)
			options.complete?.invoke(ok)
		} else {
			val permissionNeeded = if (options.video) {
				localizedText("permission_camera_microphone")
			} else {
				localizedText("permission_microphone")
			}
			val error = result(1001, localizedPermissionDenied(permissionNeeded), "permission_denied")
			options.fail?.invoke(error)
			options.complete?.invoke(error)
		}
	}
}

/**
 * Returns false and does nothing unless this caller owns the overlay. Otherwise it stops the
 * preview synchronously, queues the rest onto the UI thread and returns true before that work
 * runs.
 */
fun detachLiveKitVideoRenderers(generation: Int, room: Room?, roomGeneration: Int):Boolean {
	if (!ownsOverlayOperation(generation, room, roomGeneration)) {
		return false
	}
	stopPreAnswerPreview(generation, room, roomGeneration)
	runOnUiThread {
		// Ownership is checked again because a newer call can take over between queuing and
		// execution.
		if (!ownsOverlayOperation(generation, room, roomGeneration)) {
			return@runOnUiThread
		}
		releaseMinimizedVideoLayerNow()
		releaseGroupParticipantRenderers()
		val mainRenderer = Global.mainRenderer
		val pipRenderer = Global.pipRenderer
		// Each renderer is detached from its track before release, so the track is no longer
		// attached to a released renderer.
		if (mainRenderer != null) {
			Global.mainVideoTrack?.removeRenderer(mainRenderer)
			mainRenderer.release()
		}
		if (pipRenderer != null) {
			Global.pipVideoTrack?.removeRenderer(pipRenderer)
			pipRenderer.release()
		}
		// The layer is removed from its parent before the reference is dropped, so no orphaned
		// view stays in the hierarchy.
		Global.videoLayer?.let { layer ->
			layer.parent?.let { parent -> (parent as ViewGroup).removeView(layer) }
		}
		// Every view reference, track, emitted-event flag and id list is cleared or replaced with
		// a fresh empty array, so the next call rebuilds from scratch.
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
		Global.groupConnectedParticipantIds = UTSArray<String>()
		Global.groupCameraEnabledIds = UTSArray<String>()
		Global.groupSpeakingIds = UTSArray<String>()
		Global.groupMicrophoneEnabledIds = UTSArray<String>()
		Global.remoteParticipantIds = UTSArray<String>()
	}
	return true
}

fun stopCallForegroundService() {
	// The id is cleared before stopping, so a second call finds it empty and does nothing.
	val callId = Global.foregroundCallId
	Global.foregroundCallId = ""
	val context = UTSAndroid.getAppContext()
	if (context != null && callId != "") {
		PelroNixCallForegroundService.stop(context, callId)
	}
}

fun startCallForegroundService(callId: String, cameraEnabled: Boolean) {
	// Throws for a missing context or an empty id. foregroundCallId is recorded only after start
	// returns, so a failed start leaves it unchanged.
	val context = UTSAndroid.getAppContext() ?: throw UTSError("Call foreground service unavailable")
	if (callId == "") {
		throw UTSError("Call foreground service unavailable")
	}
	PelroNixCallForegroundService.start(context, callId, cameraEnabled)
	Global.foregroundCallId = callId
}

fun updateCallForegroundCamera(cameraEnabled: Boolean, expectedCallId: String) {
	val context = UTSAndroid.getAppContext() ?: return
	// Ignored unless the running service belongs to expectedCallId; an update is made by calling
	// start again with the new camera flag.
	if (expectedCallId == "" || Global.foregroundCallId != expectedCallId) {
		return
	}
	PelroNixCallForegroundService.start(context, expectedCallId, cameraEnabled)
}

/**
 * An expectedGeneration of -1 makes the release unconditional. A stale generation resolves false
 * with nothing touched, and a completed teardown resolves true.
 */
fun releaseRoom(emitDisconnected: Boolean = true, invalidateCall: Boolean = true, removeOverlay: Boolean = true, expectedGeneration: Int = -1): UTSPromise<Boolean> {
	return wrapUTSPromise { 
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		val room = Global.room
		val roomGeneration = Global.roomGeneration
		val connectingRoom = Global.connectingRoom
		val connectingRoomGeneration = Global.connectingRoomGeneration
		val roomName = Global.roomName
		if (expectedGeneration >= 0 && !isCurrentCall(expectedGeneration)) {
			return@wrapUTSPromise false
		}
		// Set before disposal so the disconnected event below reports the hangup as intentional.
		Global.intentionalDisconnect = true
		stopCallForegroundService()
		if (invalidateCall) {
			// For example, callGeneration moves from 5 to 6, so work tagged with 5 no longer
			// matches the current call.
			Global.callGeneration += 1
		}
		// The generation this release leaves current; a call started during teardown moves it on.
		val releasedGeneration = Global.callGeneration
		// Advanced on every release, even when invalidateCall is false.
		Global.lifecyclePollGeneration += 1
		// A slot is cleared only if it still holds the snapshot, which leaves a room installed by
		// a newer call intact.
		if (Global.room == room && Global.roomGeneration == roomGeneration) {
			Global.room = null
			Global.roomGeneration = -1
		}
		if (Global.connectingRoom == connectingRoom && Global.connectingRoomGeneration == connectingRoomGeneration) {
			Global.connectingRoom = null
			Global.connectingRoomGeneration = -1
		}
		if (removeOverlay) {
			detachLiveKitVideoRenderers(Global.callGeneration, null, -1)
		}
		// The disconnected event is emitted only when an active room existed and emitDisconnected
		// is true.
		if (room != null) {
			disposeRoom(room, "active")
			if (emitDisconnected) {
				emitEvent("disconnected", "", "", "", false, roomName, Global.intentionalDisconnect, "local_hangup")
			}
		}
		// 连接中的 Room 与活跃 Room 不是同一个时，需要单独释放。
		if (connectingRoom != null && connectingRoom != room) {
			disposeRoom(connectingRoom, "connecting")
		}
		// Per-call state is reset only when no generation was given or no newer call started
		// during the release.
		if (expectedGeneration < 0 || isCurrentCall(releasedGeneration)) {
			Global.roomName = ""
			Global.roomId = ""
			Global.lastRoomConnectionState = ""
			Global.cameraEnabled = false
			Global.microphoneEnabled = false
			Global.speakerEnabled = false
			Global.videoMode = false
			Global.mainPaneLocal = false
			if (removeOverlay) {
				// The front-camera preference is reset only when the overlay is also removed.
				Global.preferFrontCamera = true
			}
			Global.cameraSwitchInitialized = false
			Global.remoteParticipantIds = UTSArray<String>()
		}
		return@wrapUTSPromise true
	}
}
