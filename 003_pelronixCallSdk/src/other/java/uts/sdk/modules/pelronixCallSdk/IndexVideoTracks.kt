/*
 * Selects LiveKit video tracks from the room and binds them to renderer views, both for the
 * full-screen call layout and for a floating minimized tile. syncRoomVideoTracks is the entry
 * point: it reads the local and remote tracks, stores them in Global, emits state and ready
 * events, and then calls refreshVideoRenderers. refreshVideoRenderers either routes to the
 * minimized tile while the overlay is suppressed, or assigns tracks to the main and pip renderers
 * on the UI thread. Each attach function records the renderer's current track in Global, so a
 * renderer is added to a track only once and is removed from the old track before it switches. The
 * attach calls do nothing until their renderer views exist, which ensureVideoLayer or
 * ensureMinimizedVideoLayer create.
 */
package uts.sdk.modules.pelronixCallSdk

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

/**
 * Tag used by every Log call in this file.
 */
private val LOG_TAG = "PelronixCallSdk"

/**
 * Tries three sources in order and returns the first non-null track: the videoTrackPublications
 * pairs, then the CAMERA-source publication, then any publication accepted by
 * isCameraVideoPublication. A null participant, or one with no track in any of these sources,
 * yields null.
 */
fun readFirstVideoTrackFromParticipant(participant: Participant?): VideoTrack? {
    if (participant == null) {
        return null
    }
    for (pair in participant.videoTrackPublications) {
        val track = readVideoTrackFromPair(pair)
        if (track != null) {
            return track
        }
    }
    // Reached only when none of the publication pairs produced a track.
    val cameraTrack = readVideoTrackFromPublication(participant.getTrackPublication(Track.Source.CAMERA))
    if (cameraTrack != null) {
        return cameraTrack
    }
    // Last resort: scan every publication for a camera video track.
    for (publication in participant.trackPublications.values) {
        if (!isCameraVideoPublication(publication)) {
            continue
        }
        val track = readVideoTrackFromPublication(publication)
        if (track != null) {
            return track
        }
    }
    return null
}

/**
 * The camera flag is checked first, so while the camera is disabled no local track is reported
 * even if a publication still exists.
 */
fun readLocalVideoTrack(room: Room): VideoTrack? {
    if (!Global.cameraEnabled) {
        return null
    }
    return readFirstVideoTrackFromParticipant(room.localParticipant)
}

/**
 * Returns the track of the first remote participant that has one, in the map's iteration order; if
 * several participants have video, the others are ignored here.
 */
fun readRemoteVideoTrack(room: Room): VideoTrack? {
    for (participant in room.remoteParticipants.values) {
        val track = readFirstVideoTrackFromParticipant(participant)
        if (track != null) {
            return track
        }
    }
    return null
}

/**
 * In group overlays, ids in groupSpeakingIds are checked first, then ids in
 * groupConnectedParticipantIds, and the local user is skipped in both; the first track found wins.
 * Otherwise, or if neither list yields a track, this falls back to readRemoteVideoTrack. Example:
 * speaking ids are [local, "b"], "b" has no video, and connected ids are ["c"] with video, so this
 * returns c's track.
 */
fun readMinimizedRemoteVideoTrack(room: Room): VideoTrack? {
    if (isGroupOverlay()) {
        // Prefer a current speaker, then any connected participant, skipping the local user.
        var index: Number = 0
        while (index < Global.groupSpeakingIds.length) {
            val participantId = Global.groupSpeakingIds[index]
            // The index is advanced on the skip path as well; without that, the loop would never
            // end on the local id.
            if (participantId == Global.localUserId) {
                index++
                continue
            }
            val speakingTrack = readGroupParticipantVideoTrack(room, participantId)
            if (speakingTrack != null) {
                return speakingTrack
            }
            index++
        }
        var index1: Number = 0
        while (index1 < Global.groupConnectedParticipantIds.length) {
            val participantId = Global.groupConnectedParticipantIds[index1]
            if (participantId == Global.localUserId) {
                index1++
                continue
            }
            val connectedTrack = readGroupParticipantVideoTrack(room, participantId)
            if (connectedTrack != null) {
                return connectedTrack
            }
            index1++
        }
    }
    return readRemoteVideoTrack(room)
}

/**
 * Tears down the floating tile and clears all four Global fields, so the next
 * ensureMinimizedVideoLayer call builds a fresh layer.
 */
fun releaseMinimizedVideoLayerNow() {
    val renderer = Global.minimizedVideoRenderer
    val track = Global.minimizedVideoTrack
    if (renderer != null) {
        if (track != null) {
            // The renderer is detached from its track before release, so the track is not left
            // holding a released renderer.
            track.removeRenderer(renderer)
        }
        renderer.release()
    }
    val layer = Global.minimizedVideoLayer
    if (layer != null) {
        val parent = layer.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(layer)
        }
    }
    Global.minimizedVideoLayer = null
    Global.minimizedVideoRenderer = null
    Global.minimizedVideoTrack = null
    Global.minimizedVideoFallbackView = null
}

/**
 * This is a no-op until the minimized renderer exists. A null track hides the renderer and shows
 * the avatar fallback; a non-null track does the reverse. addRenderer runs only when the track
 * differs from the previous one, so repeated calls with the same track do not attach it twice.
 */
fun attachMinimizedVideoTrack(track: VideoTrack?) {
    val renderer = Global.minimizedVideoRenderer
    if (renderer == null) {
        return
    }
    val previous = Global.minimizedVideoTrack
    if (previous != null && previous != track) {
        previous.removeRenderer(renderer)
    }
    val fallback = Global.minimizedVideoFallbackView
    if (track == null) {
        renderer.setVisibility(View.GONE)
        if (fallback != null) {
            fallback.setVisibility(View.VISIBLE)
        }
        Global.minimizedVideoTrack = null
        return
    }
    if (previous != track) {
        track.addRenderer(renderer)
    }
    Global.minimizedVideoTrack = track
    // Mirroring stays off because this tile shows remote video.
    renderer.setMirror(false)
    renderer.setVisibility(View.VISIBLE)
    if (fallback != null) {
        fallback.setVisibility(View.GONE)
    }
}

/**
 * This acts only while the overlay is suppressed and overlayMode equals 2; otherwise it returns
 * false. An existing layer is reused: its track is re-picked and the layer is brought to front.
 * Otherwise a new tile is built, and the method returns false only when no activity is available.
 */
fun ensureMinimizedVideoLayer(room: Room): Boolean {
    if (Global.overlaySuppressed && numberEquals(Global.overlayMode, 2)) {
        val current = Global.minimizedVideoLayer
        if (current != null) {
            attachMinimizedVideoTrack(readMinimizedRemoteVideoTrack(room))
            current.bringToFront()
            return true
        }
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return false
        }
        val density = activity.resources.displayMetrics.density
        // Sizes are given in dp and converted to pixels. Example: at density 2.5 the tile is 240
        // by 360 px with a 30 px margin.
        val width = io.dcloud.uts.Math.round(96 * density).toInt()
        val height = io.dcloud.uts.Math.round(144 * density).toInt()
        val margin = io.dcloud.uts.Math.round(12 * density).toInt()
        val safeTop = systemBarInsetTop(activity)
        val safeBottom = systemBarInsetBottom(activity)
        val contentView = activity.findViewById<View>(android.R.id.content) as ViewGroup
        val layer = FrameLayout(activity)
        layer.setBackground(createRoundedDrawable(Color.rgb(27, 41, 64), io.dcloud.uts.Math.round(14 * density).toFloat()))
        layer.setClipToOutline(true)
        layer.setClickable(true)
        layer.setFocusable(true)
        // A high elevation and translationZ keep the tile drawn above the sibling views in the
        // content root.
        layer.setElevation(10010.0f)
        layer.setTranslationZ(10010.0f)
        layer.setContentDescription(localizedText("video_title"))
        // Avatar shown while no remote video is available.
        val fallback = createCallAvatarView(activity, density)
        val fallbackSize = io.dcloud.uts.Math.round(56 * density).toInt()
        val fallbackParams = FrameLayout.LayoutParams(fallbackSize, fallbackSize)
        fallbackParams.gravity = Gravity.CENTER
        layer.addView(fallback, fallbackParams)
        val renderer = TextureViewRenderer(activity)
        // The renderer is initialised through the room before any track is attached to it.
        room.initVideoRenderer(renderer)
        renderer.setMirror(false)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        renderer.setClickable(false)
        renderer.setFocusable(false)
        // The renderer stays hidden until attachMinimizedVideoTrack finds a track.
        renderer.setVisibility(View.GONE)
        val rendererParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layer.addView(renderer, rendererParams)
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.TOP or Gravity.RIGHT
        // The top margin includes the system bar inset, so the tile starts below the status bar.
        params.topMargin = safeTop + margin
        params.rightMargin = margin
        contentView.addView(layer, params)
        // The call id is captured now, so a click emits the restore event for the call that
        // created the tile, even if Global.overlayCallId changes later.
        val eventCallId = Global.overlayCallId
        layer.setOnClickListener { _ -> emitNativeUiEvent("native_ui_restore", eventCallId) }
        // The drag listener receives its bounds: the side margin, the top and bottom limits
        // including insets, and the tile size.
        layer.setOnTouchListener(FloatingCallTouchListener(margin, safeTop + margin, safeBottom + margin, width, height, density))
        // These are stored before attaching, because attachMinimizedVideoTrack reads the renderer
        // and fallback from Global.
        Global.minimizedVideoLayer = layer
        Global.minimizedVideoRenderer = renderer
        Global.minimizedVideoFallbackView = fallback
        attachMinimizedVideoTrack(readMinimizedRemoteVideoTrack(room))
        layer.bringToFront()
        return true
    }
    return false
}

/**
 * The generations are snapshotted on the calling thread. ownsOverlayOperation compares them on the
 * UI thread, so a queued block from an earlier call or room does nothing. The overlay condition is
 * checked again because it may change before the block runs.
 */
fun refreshMinimizedVideoRenderer(room: Room) {
    if (Global.overlaySuppressed && numberEquals(Global.overlayMode, 2)) {
        val generation = Global.callGeneration
        val roomGeneration = Global.roomGeneration
        runOnUiThread {
            if (!ownsOverlayOperation(generation, room, roomGeneration)) {
                return@runOnUiThread
            }
            if (Global.overlaySuppressed && numberEquals(Global.overlayMode, 2)) {
                ensureMinimizedVideoLayer(room)
                return@runOnUiThread
            }
        }
        return
    }
}

fun hasRemoteParticipants(room: Room): Boolean {
    return room.remoteParticipants.size > 0
}

/**
 * Builds a one-line summary of track presence and counts. The final argument of emitEvent is true
 * when either track exists.
 */
fun emitVideoTrackState(room: Room, localTrack: VideoTrack?, remoteTrack: VideoTrack?, remotePresent: Boolean) {
    val message = "video_tracks_state local=" + (if (localTrack != null) "1" else "0") +
        " remote=" + (if (remoteTrack != null) "1" else "0") +
        " remotePresent=" + (if (!remotePresent) "0" else "1") +
        " localPublications=" + room.localParticipant.videoTrackPublications.size +
        " remoteParticipants=" + room.remoteParticipants.size
    // Only report when the state actually changed.
    if (message == Global.lastVideoTrackStateMessage) {
        return
    }
    Global.lastVideoTrackStateMessage = message
    Log.d(LOG_TAG, message)
    emitEvent("video_tracks_state", "", "", message, localTrack != null || remoteTrack != null)
}

/**
 * Detaches the old track, then attaches the new one only if it changed. The mirror setting is
 * applied on every call, even when the track is unchanged, so a pane swap can flip mirroring. A
 * null track hides the renderer and clears Global.mainVideoTrack.
 */
fun attachMainVideoTrack(track: VideoTrack?, mirror: Boolean) {
    val renderer = Global.mainRenderer
    if (renderer == null) {
        return
    }
    if (Global.mainVideoTrack != null && Global.mainVideoTrack != track) {
        val oldTrack = Global.mainVideoTrack
        if (oldTrack != null) {
            oldTrack.removeRenderer(renderer)
        }
    }
    if (track == null) {
        renderer.setVisibility(View.GONE)
        Global.mainVideoTrack = null
        return
    }
    if (Global.mainVideoTrack != track) {
        track.addRenderer(renderer)
        Global.mainVideoTrack = track
    }
    renderer.setMirror(mirror)
    renderer.setVisibility(View.VISIBLE)
}

/**
 * Follows the same pattern as attachMainVideoTrack, but also shows or hides pipContainerView
 * together with the renderer.
 */
fun attachPipVideoTrack(track: VideoTrack?, mirror: Boolean) {
    val renderer = Global.pipRenderer
    if (renderer == null) {
        return
    }
    val container = Global.pipContainerView
    if (Global.pipVideoTrack != null && Global.pipVideoTrack != track) {
        val oldTrack = Global.pipVideoTrack
        if (oldTrack != null) {
            oldTrack.removeRenderer(renderer)
        }
    }
    if (track == null) {
        renderer.setVisibility(View.GONE)
        if (container != null) {
            container.setVisibility(View.GONE)
        }
        Global.pipVideoTrack = null
        return
    }
    if (Global.pipVideoTrack != track) {
        track.addRenderer(renderer)
        Global.pipVideoTrack = track
    }
    renderer.setMirror(mirror)
    renderer.setVisibility(View.VISIBLE)
    if (container != null) {
        container.setVisibility(View.VISIBLE)
    }
}

/**
 * The tracks are read from Global before posting, so the UI block uses the values as they were at
 * call time. Layouts: with both tracks and mainPaneLocal set, local video goes main and mirrored
 * with remote in pip; with a remote track, remote goes main and local goes to pip, mirrored; with
 * only a local track, main is empty and local goes to pip; with neither, both are hidden.
 */
fun refreshVideoRenderers() {
    val room = Global.room
    if (room != null && Global.videoMode) {
        if (Global.overlaySuppressed) {
            refreshMinimizedVideoRenderer(room)
            return
        }
        val localTrack = Global.localVideoTrack
        val remoteTrack = Global.remoteVideoTrack
        runOnUiThread {
            // Checked again because the overlay may become suppressed between posting and running.
            if (Global.overlaySuppressed) {
                return@runOnUiThread
            }
            if (!ensureVideoLayer(room)) {
                return@runOnUiThread
            }
            if (remoteTrack != null) {
                if (Global.mainPaneLocal && localTrack != null) {
                    attachMainVideoTrack(localTrack, true)
                    attachPipVideoTrack(remoteTrack, false)
                    return@runOnUiThread
                }
                attachMainVideoTrack(remoteTrack, false)
                attachPipVideoTrack(localTrack, true)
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
        return
    }
}

/**
 * Swapping is allowed only in video mode with both tracks present. It flips mainPaneLocal,
 * re-renders, and emits the new value.
 */
fun swapVideoPane(): Boolean {
    if (Global.videoMode && Global.localVideoTrack != null && Global.remoteVideoTrack != null) {
        Global.mainPaneLocal = !Global.mainPaneLocal
        refreshVideoRenderers()
        emitEvent("video_pane_swapped", "", "", "", Global.mainPaneLocal)
        return true
    }
    return false
}

/**
 * The connection lifecycle check must pass before anything else runs. The remote-participant
 * lifecycle is synced even in audio calls, before the videoMode check. Group overlays are handled
 * entirely by syncGroupVideoTracks.
 */
fun syncRoomVideoTracks() {
    val room = Global.room
    if (room == null) {
        return
    }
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
    // Switch to the back camera once when the front camera is not preferred.
    if (!Global.preferFrontCamera && !Global.cameraSwitchInitialized && localTrack is LocalVideoTrack) {
        try {
            localTrack.switchCamera(null, CameraPosition.BACK)
            Global.cameraSwitchInitialized = true
        } catch (error: Throwable) {
            Global.preferFrontCamera = true
            Log.w(LOG_TAG, "initial_camera_switch_failed " + errorMessage(error))
        }
    }
    val remoteTrack = readRemoteVideoTrack(room)
    val remotePresent = hasRemoteParticipants(room)
    // This is true only when remote video appears or disappears, not when one track replaces
    // another. It is computed before Global is overwritten.
    val remoteVideoChanged = (Global.remoteVideoTrack == null) != (remoteTrack == null)
    Global.localVideoTrack = localTrack
    Global.remoteVideoTrack = remoteTrack
    emitVideoTrackState(room, localTrack, remoteTrack, remotePresent)
    refreshVideoRenderers()
    if (remoteVideoChanged) {
        refreshCallOverlayUi()
    }
    if (remotePresent && !Global.remoteParticipantSeen) {
        Global.remoteParticipantSeen = true
    }
    // The ready flags make each ready event fire once per period of availability. They are reset
    // when the track disappears, so the next appearance fires the event again.
    if (localTrack != null && !Global.localVideoReadyEmitted) {
        Global.localVideoReadyEmitted = true
        emitEvent("local_video_ready", "", "", "", true)
    }
    if (localTrack == null) {
        Global.localVideoReadyEmitted = false
    }
    if (remoteTrack != null && !Global.remoteVideoReadyEmitted) {
        Global.remoteVideoReadyEmitted = true
        Global.remoteParticipantSeen = true
        emitEvent("remote_video_ready", "", "", "", true)
    }
    // remote_camera_closed is emitted only if the participant is still present; if the participant
    // left, only the flag is cleared.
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
