package uts.sdk.modules.pelronixCallSdk

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

// Top-level video and overlay helpers: reading the video tracks to show, attaching them to the
// main, picture-in-picture and minimized renderers, and syncing video state.

private val LOG_TAG = "MixinLiveKit"

fun readLocalVideoTrack(room: Room): VideoTrack? {
	// A disabled camera gives no local track, even if a publication still exists.
	if (!Global.cameraEnabled) {
		return null
	}
	return readFirstVideoTrackFromParticipant(room.localParticipant)
}

fun readRemoteVideoTrack(room: Room): VideoTrack? {
	// Returns the first remote participant with video, in the map's iteration order.
	for (entry in room.remoteParticipants) {
		val remoteTrack = readFirstVideoTrackFromParticipant(entry.value)
		if (remoteTrack != null) {
			return remoteTrack
		}
	}
	return null
}

fun readMinimizedRemoteVideoTrack(room: Room): VideoTrack? {
	// In a group overlay, speaking participants come first, then connected ones; the local user is
	// skipped. Without a match, any remote video is used.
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

fun releaseMinimizedVideoLayerNow() {
	val renderer = Global.minimizedVideoRenderer
	val track = Global.minimizedVideoTrack
	if (renderer != null) {
		if (track != null) {
			track.removeRenderer(renderer)
		}
		// The renderer is detached from its track before it is released.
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

fun attachMinimizedVideoTrack(track: VideoTrack?) {
	val renderer = Global.minimizedVideoRenderer ?: return
	val oldTrack = Global.minimizedVideoTrack
	// A renderer is removed or added only when the track really changes, so the same track never
	// gets it twice.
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
	// The minimized tile never mirrors.
	renderer.setMirror(false)
	renderer.visibility = View.VISIBLE
	fallback?.visibility = View.GONE
}

// Shows the draggable minimized video tile in the top-right corner, creating it on first use.
fun ensureMinimizedVideoLayer(room: Room): Boolean {
	// Only acts when the overlay is suppressed and overlayMode is 2.
	if (!Global.overlaySuppressed || Global.overlayMode != 2) {
		return false
	}
	val existingLayer = Global.minimizedVideoLayer
	if (existingLayer != null) {
		attachMinimizedVideoTrack(readMinimizedRemoteVideoTrack(room))
		existingLayer.bringToFront()
		return true
	}
	val activity = UTSAndroid.getUniActivity() ?: return false
	val density = activity.resources.displayMetrics.density
	// At density 3.0 this gives a 288 x 432 px tile with a 36 px margin.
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
	// The renderer stays hidden until a track is attached, so the avatar shows as the fallback.
	renderer.visibility = View.GONE
	layer.addView(renderer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	val params = FrameLayout.LayoutParams(tileWidth, tileHeight)
	params.gravity = Gravity.TOP or Gravity.RIGHT
	params.topMargin = topInset + margin
	params.rightMargin = margin
	decor.addView(layer, params)
	// The call id is captured now, so a tap restores the call the tile was made for.
	val callId = Global.overlayCallId
	layer.setOnClickListener {
		emitNativeUiEvent("native_ui_restore", callId)
	}
	// Dragging stays inside the margin on the sides and clears the system bars at top and bottom.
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

fun refreshMinimizedVideoRenderer(room: Room) {
	if (!Global.overlaySuppressed || Global.overlayMode != 2) {
		return
	}
	// Generations are captured before posting. If another call or room has taken over by the time
	// the UI thread runs this, nothing is created.
	val generation = Global.callGeneration
	val roomGeneration = Global.roomGeneration
	runOnUiThread {
		if (!ownsOverlayOperation(generation, room, roomGeneration)) {
			return@runOnUiThread
		}
		// Overlay state can change between posting and running, so it is checked again on the UI
		// thread.
		if (!Global.overlaySuppressed || Global.overlayMode != 2) {
			return@runOnUiThread
		}
		ensureMinimizedVideoLayer(room)
	}
}

fun hasRemoteParticipants(room: Room): Boolean {
	return room.remoteParticipants.size > 0
}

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
	// Repeated syncs with unchanged state are skipped, so the event and log fire only on a change.
	if (message == Global.lastVideoTrackStateMessage) {
		return
	}
	Global.lastVideoTrackStateMessage = message
	Log.d(LOG_TAG, message)
	emitEvent("video_tracks_state", "", "", message, localTrack != null || remoteTrack != null)
}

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

fun refreshVideoRenderers() {
	val room = Global.room ?: return
	if (!Global.videoMode) {
		return
	}
	if (Global.overlaySuppressed) {
		refreshMinimizedVideoRenderer(room)
		return
	}
	// The posted block uses the tracks as they were at posting time, not later values.
	val localTrack = Global.localVideoTrack
	val remoteTrack = Global.remoteVideoTrack
	runOnUiThread {
		// The overlay may have been suppressed after posting; in that case the minimized tile is
		// the one to show.
		if (Global.overlaySuppressed) {
			return@runOnUiThread
		}
		val layerAvailable = ensureVideoLayer(room)
		if (!layerAvailable) {
			return@runOnUiThread
		}
		// With both tracks, remote goes in the main pane unless mainPaneLocal is set. Local video
		// is always mirrored.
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
	// Swapping needs both a local and a remote track.
	if (!Global.videoMode || Global.localVideoTrack == null || Global.remoteVideoTrack == null) {
		return false
	}
	Global.mainPaneLocal = !Global.mainPaneLocal
	refreshVideoRenderers()
	emitEvent("video_pane_swapped", "", "", "", Global.mainPaneLocal)
	return true
}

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
	// Switches to the back camera once per call. On failure, preferFrontCamera is set so later
	// syncs do not retry the switch.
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
	// Compares only whether a remote track exists, not which one, so the overlay UI refreshes only
	// when remote video appears or disappears. It must run before the assignment below overwrites
	// the old value.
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
	if (localTrack != null && !Global.localVideoReadyEmitted) {
		Global.localVideoReadyEmitted = true
		emitEvent("local_video_ready", "", "", "", true)
	}
	// Clearing the flag lets local_video_ready fire again when local video comes back.
	if (localTrack == null) {
		Global.localVideoReadyEmitted = false
	}
	if (remoteTrack != null && !Global.remoteVideoReadyEmitted) {
		Global.remoteVideoReadyEmitted = true
		Global.remoteParticipantSeen = true
		emitEvent("remote_video_ready", "", "", "", true)
	}
	// remote_camera_closed fires only while a remote participant is still present, so a
	// participant leaving does not count as a closed camera.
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
