/*
 * Builds the group-call participant grid and turns LiveKit room state into SDK events.
 * syncGroupVideoTracks reads the remote participants and compares the connected, camera,
 * microphone and speaking sets with the lists kept in Global. It emits one event per difference
 * and stores the new lists. Unless the overlay is suppressed, it then schedules rebuildGroupGrid
 * on the UI thread. rebuildGroupGrid either refreshes the existing tiles in place or releases the
 * renderers and lays out new rows of tiles.
 */
package uts.sdk.modules.pelronixCallSdk

import android.widget.LinearLayout
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

/**
 * Does nothing when there is no grid view or activity, so callers may invoke it before the overlay
 * exists.
 */
internal fun rebuildGroupGrid(room: Room?) {
	val gridEl = Global.groupGridView
	val activity = UTSAndroid.getUniActivity()
	if (gridEl == null || activity == null) return
	val density = activity.getResources().getDisplayMetrics().density
	val participantSnapshots = readGroupParticipantSnapshots()
	// The key identifies the current participant set; when it is unchanged the existing tiles are refreshed in place
	val snapshotKeyRows = UTSArray<String>()
	for (index in 0 until participantSnapshots.length.toInt()) {
		val item = participantSnapshots.get(index)
		snapshotKeyRows.push(item.getString("userId", "") + "|" + item.getString("nickname", "") + "|" + item.getString("avatar", ""))
	}
	val participantsKey = JSON.stringify(snapshotKeyRows)
	// The tiles are reused only when a room is present and the key matches. If
	// refreshGroupParticipantTiles returns false, control falls through to a full rebuild.
	if (room != null && Global.groupGridSnapshotKey == participantsKey) {
		if (refreshGroupParticipantTiles(room, participantSnapshots)) {
			return
		}
	}
	// Renderers are released before their views are removed, so no tile keeps rendering after it
	// leaves the grid.
	releaseGroupParticipantRenderers()
	gridEl.removeAllViews()
	val participantCount = participantSnapshots.length
	// An empty set leaves the grid cleared. The key is still recorded, so the next call with no
	// participants takes the refresh path.
	if (numberEquals(participantCount, 0)) {
		Global.groupGridSnapshotKey = participantsKey
		return
	}
	// One participant gets 1 column, two to four get 2, and five or more get 3. For example, 5
	// participants give 3 columns and ceil(5/3) = 2 rows.
	val columns = if (numberEquals(participantCount, 1)) 1 else if (participantCount <= 4) 2 else 3
	val rows = Math.max(1, Math.ceil(participantCount / columns)).toInt()
	val metrics = activity.getResources().getDisplayMetrics()
	val horizontalInset = Math.round(12 * density).toInt()
	val verticalInset = Math.round(8 * density).toInt()
	val gap = Math.round(8 * density).toInt()
	gridEl.setPadding(horizontalInset, verticalInset, horizontalInset, verticalInset)
	gridEl.setGravity(17)
	// Before the grid has been measured, the screen width is used instead.
	val panelWidth: Int = if (gridEl.getWidth() > 0) gridEl.getWidth() else metrics.widthPixels
	// The fallback height is the screen height minus the system bars and 296dp, clamped to at
	// least 1px.
	val fallbackPanelHeight = Math.max(1, metrics.heightPixels - systemBarInsetTop(activity) - systemBarInsetBottom(activity) - Math.round(296 * density).toInt()).toInt()
	val panelHeight: Int = if (gridEl.getHeight() > 0) gridEl.getHeight() else fallbackPanelHeight
	val gridWidth = Math.max(1, panelWidth - horizontalInset * 2).toInt()
	val gridHeight = Math.max(1, panelHeight - verticalInset * 2).toInt()
	val tileWidth = Math.max(1, (gridWidth - (columns - 1) * gap) / columns).toInt()
	val computedTileHeight = Math.max(1, (gridHeight - (rows - 1) * gap) / rows).toInt()
	// Tiles are capped at 330dp for a single participant and at 1.2 times their width otherwise.
	// For example, a width of 150px gives an ideal of 180px, and the smaller of 180 and the
	// computed row height wins.
	val idealHeight: Int = if (numberEquals(participantCount, 1)) Math.round(330 * density).toInt() else Math.round(tileWidth * 1.2).toInt()
	val tileHeight = Math.max(1, Math.min(idealHeight, computedTileHeight)).toInt()

	for (row in 0 until rows) {
		val rowEl = LinearLayout(activity)
		rowEl.setOrientation(LinearLayout.HORIZONTAL)
		rowEl.setGravity(17)
		val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tileHeight)
		if (row < rows - 1) {
			rowParams.bottomMargin = gap
		}
		gridEl.addView(rowEl, rowParams)
		val rowStart = row * columns
		// The last row may be partial. With 5 participants, row 1 starts at index 3 and holds
		// min(3, 2) = 2 tiles, which gravity 17 (CENTER) centres.
		val itemsInRow = Math.min(columns, participantCount - rowStart).toInt()
		for (offset in 0 until itemsInRow) {
			val index = row * columns + offset
			val tileParams = LinearLayout.LayoutParams(tileWidth, tileHeight)
			if (offset > 0) {
				// The gap is split between neighbours. An odd gap of 9px gives a left margin of 4
				// and a right margin of ceil(4.5) = 5, which sum to 9.
				tileParams.leftMargin = Math.floor(gap / 2).toInt()
			}
			if (offset < itemsInRow - 1) {
				tileParams.rightMargin = Math.ceil(gap / 2.0).toInt()
			}
			rowEl.addView(createGroupParticipantTile(activity, room, participantSnapshots.get(index), density), tileParams)
		}
	}
	// The key is stored only after the layout is complete.
	Global.groupGridSnapshotKey = participantsKey
}

/**
 * Runs only while a room exists and the group overlay is shown.
 */
internal fun syncGroupVideoTracks() {
	val currentRoom = Global.room
	if (currentRoom == null || !isGroupOverlay()) return
	val connectedIds = UTSArray<String>()
	val nextEnabled = UTSArray<String>()
	val nextActiveSpeakers = UTSArray<String>()
	val nextRemoteMicrophoneEnabled = UTSArray<String>()
	// The local user can appear among the speakers but is never added to the connected, camera or
	// microphone lists.
	if (Global.localUserId != "" && currentRoom.getLocalParticipant().isSpeaking()) {
		nextActiveSpeakers.push(Global.localUserId)
	}
	currentRoom.getRemoteParticipants().forEach { (identity, participant) ->
		val identityValue = identity.value
		if (identityValue == "" || identityValue == Global.localUserId) return@forEach
		connectedIds.push(identityValue)
		if (participant.isSpeaking()) {
			nextActiveSpeakers.push(identityValue)
		}
		val microphone = participant.getTrackPublication(Track.Source.MICROPHONE)
		if (microphone != null && !microphone.getMuted()) {
			nextRemoteMicrophoneEnabled.push(identityValue)
		}
		if (readFirstVideoTrackFromParticipant(participant) != null) {
			nextEnabled.push(identityValue)
		}
	}
	// Emit events for the differences against the previously recorded state
	connectedIds.forEach { participantId ->
		if (Global.groupConnectedParticipantIds.indexOf(participantId) < 0) {
			emitEvent("participant_connected", "", participantId)
		}
	}
	Global.groupConnectedParticipantIds.forEach { participantId ->
		if (connectedIds.indexOf(participantId) < 0) {
			emitEvent("participant_disconnected", "", participantId)
		}
	}
	nextEnabled.forEach { participantId ->
		if (Global.groupCameraEnabledIds.indexOf(participantId) < 0) {
			emitEvent("remote_video_ready", "", participantId, "", true)
		}
	}
	// Camera-closed is reported only for participants who are still connected. Those who left are
	// covered by participant_disconnected.
	Global.groupCameraEnabledIds.forEach { participantId ->
		if (nextEnabled.indexOf(participantId) < 0 && connectedIds.indexOf(participantId) >= 0) {
			emitEvent("remote_camera_closed", "", participantId, "", false)
		}
	}
	Global.groupConnectedParticipantIds = connectedIds
	Global.groupCameraEnabledIds = nextEnabled
	nextRemoteMicrophoneEnabled.forEach { participantId ->
		if (Global.groupMicrophoneEnabledIds.indexOf(participantId) < 0) {
			emitEvent("remote_microphone_open", "", participantId, "", true)
		}
	}
	Global.groupMicrophoneEnabledIds.forEach { participantId ->
		if (nextRemoteMicrophoneEnabled.indexOf(participantId) < 0 && connectedIds.indexOf(participantId) >= 0) {
			emitEvent("remote_microphone_closed", "", participantId, "", false)
		}
	}
	Global.groupMicrophoneEnabledIds = nextRemoteMicrophoneEnabled
	// The comparison is on the serialized lists, so a change in order alone also emits an event.
	if (JSON.stringify(nextActiveSpeakers) != JSON.stringify(Global.groupSpeakingIds)) {
		Global.groupSpeakingIds = nextActiveSpeakers
		emitEvent("active_speakers_changed", "", "", JSON.stringify(nextActiveSpeakers))
	}
	if (Global.overlaySuppressed) {
		if (numberEquals(Global.overlayMode, 2)) {
			refreshMinimizedVideoRenderer(currentRoom)
		}
		return
	}
	runOnUiThread {
		// The flag is checked again because it may change before the posted block runs.
		if (Global.overlaySuppressed) return@runOnUiThread
		rebuildGroupGrid(currentRoom)
	}
}
