package uts.sdk.modules.pelronixCallSdk

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

// Rebuilds the group participant grid and syncs remote track state
// (connections, camera, microphone and speaking) into events.

fun rebuildGroupGrid(room: Room?){
	val gridView = Global.groupGridView;
	val activity = UTSAndroid.getUniActivity();
	if(gridView == null || activity == null){
		return;
	}
	val displayMetrics = activity!!.getResources().getDisplayMetrics();
	val density = displayMetrics.density;
	val snapshots = readGroupParticipantSnapshots();
	val snapshotKeyParts : UTSArray<String> = []
	var snapshotIndex: Number = 0;
	while(snapshotIndex < snapshots.length){
		val snapshot = snapshots[snapshotIndex] as UTSJSONObject;
		val snapshotUserId = snapshot.getString("userId", "");
		val snapshotNickname = snapshot.getString("nickname", "");
		val snapshotAvatar = snapshot.getString("avatar", "");
		snapshotKeyParts.push(snapshotUserId + "|" + snapshotNickname + "|" + snapshotAvatar)
		snapshotIndex = snapshotIndex + 1;
	}
	val snapshotKey = JSON.stringify(snapshotKeyParts);
	// Rebuilding is skipped only when the participant list, names and avatars are unchanged and
	// the existing tiles could be refreshed in place. If the refresh fails, a full rebuild
	// follows.
	if(room != null &&
		Global.groupGridSnapshotKey == snapshotKey &&
		refreshGroupParticipantTiles(room, snapshots)
	){
		return;
	}
	// Renderers are released before their views are removed from the grid.
	releaseGroupParticipantRenderers();
	gridView!!.removeAllViews();
	val count = snapshots.length;
	if(count == 0){
		// The key is stored even for an empty list, so later calls compare against this state.
		Global.groupGridSnapshotKey = snapshotKey;
		return;
	}
	// One tile gets the full width, two to four tiles use two columns, and more use three. Five
	// tiles give 3 columns and ceil(5/3) = 2 rows.
	val columns = if (count == 1){
		1
	} else {
		if (count <= 4){
			2
		} else {
			3
		}
	};
	val rows = Math.max(1, Math.ceil(count / columns)).toInt();
	val currentDisplayMetrics = activity!!.getResources().getDisplayMetrics();
	val paddingH_int = Math.round(12 * density).toInt();
	val paddingV_int = Math.round(8 * density).toInt();
	val gap = Math.round(8 * density).toInt();
	gridView!!.setPadding(paddingH_int, paddingV_int, paddingH_int, paddingV_int);
	gridView!!.setGravity(Gravity.CENTER);
	var availableWidth = if (gridView!!.getWidth() > 0){
		gridView!!.getWidth()
	} else {
		currentDisplayMetrics.widthPixels
	};
	// Height used while the grid has not been measured yet: screen minus system bars and a fixed reserved area.
	val fallbackHeight = Math.max(1, currentDisplayMetrics.heightPixels - systemBarInsetTop(activity) - systemBarInsetBottom(activity) - Math.round(296 * density).toInt()).toInt();
	var availableHeight = if (gridView!!.getHeight() > 0){
		gridView!!.getHeight()
	} else {
		fallbackHeight
	};
	availableWidth = Math.max(1, availableWidth - paddingH_int * 2).toInt();
	availableHeight = Math.max(1, availableHeight - paddingV_int * 2).toInt();
	// At density 3, gap = 24 px. A 1000 px width with 3 columns gives floor((1000 - 48) / 3) = 317
	// px per tile.
	var tileWidth = Math.max(1, Math.floor((availableWidth - (columns - 1) * gap) / columns)).toInt();
	val verticalSpaceTileHeight = Math.max(
		1,
		Math.floor((availableHeight - gap * (rows - 1)) / rows)
	).toInt();
	// A single tile is 330dp tall, otherwise tiles are 1.2× their width. Either way the height is
	// capped so all rows fit vertically.
	var tileHeight = Math.max(
		1,
		Math.min(
			if (count == 1){
				Math.round(330 * density).toInt()
			} else {
				Math.round(tileWidth * 1.2).toInt()
			},
			Math.max(verticalSpaceTileHeight)
		)
	).toInt();
	var rowIndex: Number = 0;
	while(rowIndex < rows){
		val rowLayout = LinearLayout(activity);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER);
		val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileHeight);
		if(rowIndex < rows - 1){
			rowParams.bottomMargin = gap;
		}
		gridView!!.addView(rowLayout, rowParams);
		val startIndex = rowIndex * columns;
		// The last row may be partial. Five tiles in 3 columns leave 2 tiles in the second row.
		val countInRow = Math.min(columns, count - startIndex).toInt();
		var columnIndex: Number = 0;
		while(columnIndex < countInRow){
			val sourceIndex = rowIndex * columns + columnIndex;
			val itemParams = LinearLayout.LayoutParams(tileWidth, tileHeight);
			if(columnIndex > 0){
				// The gap is split between neighbouring tiles, floor on the left and ceil on the
				// right, so an odd gap still adds up to the full gap.
				itemParams.leftMargin = Math.floor(gap / 2).toInt();
			}
			if(columnIndex < countInRow - 1){
				itemParams.rightMargin = Math.ceil(gap / 2).toInt();
			}
			val tileSnapshot = snapshots[sourceIndex] as UTSJSONObject;
			val tile = createGroupParticipantTile(activity, room, tileSnapshot, density);
			rowLayout.addView(tile, itemParams);
			columnIndex = columnIndex + 1;
		}
		rowIndex = rowIndex + 1;
	}
	Global.groupGridSnapshotKey = snapshotKey;
}

@Suppress("DEPRECATION")
fun syncGroupVideoTracks(){
	val room = Global.room;
	if(room == null || !isGroupOverlay()){
		return;
	}
	val currentIds : UTSArray<String> = []
	val currentCameraIds : UTSArray<String> = []
	val currentSpeakingIds : UTSArray<String> = []
	val currentMicrophoneIds : UTSArray<String> = []
	if(Global.localUserId != "" && room!!.localParticipant.isSpeaking){
		currentSpeakingIds.push(Global.localUserId);
	}
	for((participantKey, participant) in room!!.remoteParticipants) {
		val remoteUserId = participantKey.value;
		// The local user and empty identities are never tracked as remote participants.
		if(remoteUserId == "" || remoteUserId == Global.localUserId){
			continue;
		}
		currentIds.push(remoteUserId);
		if(participant.isSpeaking){
			currentSpeakingIds.push(remoteUserId);
		}
		val microphonePublication = participant.getTrackPublication(Track.Source.MICROPHONE);
		if(microphonePublication != null && !microphonePublication!!.muted){
			currentMicrophoneIds.push(remoteUserId);
		}
		val participantVideoTrack = readFirstVideoTrackFromParticipant(participant);
		if(participantVideoTrack != null){
			currentCameraIds.push(remoteUserId);
		}
	}
	for(remoteUserId in currentIds){
		if(Global.groupConnectedParticipantIds.indexOf(remoteUserId) < 0){
			emitEvent("participant_connected", "", remoteUserId);
		}
	}
	for(remoteUserId in Global.groupConnectedParticipantIds){
		if(currentIds.indexOf(remoteUserId) < 0){
			emitEvent("participant_disconnected", "", remoteUserId);
		}
	}
	for(remoteUserId in currentCameraIds){
		if(Global.groupCameraEnabledIds.indexOf(remoteUserId) < 0){
			emitEvent("remote_video_ready", "", remoteUserId, "", true);
		}
	}
	for(remoteUserId in Global.groupCameraEnabledIds){
		// Camera and microphone "closed" events fire only for participants still present. Those
		// who left get "participant_disconnected" instead.
		if(currentCameraIds.indexOf(remoteUserId) < 0 && currentIds.indexOf(remoteUserId) >= 0){
			emitEvent("remote_camera_closed", "", remoteUserId, "", false);
		}
	}
	// The stored sets are replaced only after comparing against the previous ones.
	Global.groupConnectedParticipantIds = currentIds;
	Global.groupCameraEnabledIds = currentCameraIds;
	for(remoteUserId in currentMicrophoneIds){
		if(Global.groupMicrophoneEnabledIds.indexOf(remoteUserId) < 0){
			emitEvent("remote_microphone_open", "", remoteUserId, "", true);
		}
	}
	for(remoteUserId in Global.groupMicrophoneEnabledIds){
		if(currentMicrophoneIds.indexOf(remoteUserId) < 0 && currentIds.indexOf(remoteUserId) >= 0){
			emitEvent("remote_microphone_closed", "", remoteUserId, "", false);
		}
	}
	Global.groupMicrophoneEnabledIds = currentMicrophoneIds;
	// Comparing JSON strings is order-sensitive, so a reordered speaker list also emits a change.
	val nextSpeakingState = JSON.stringify(currentSpeakingIds);
	val previousSpeakingState = JSON.stringify(Global.groupSpeakingIds);
	if(nextSpeakingState != previousSpeakingState){
		Global.groupSpeakingIds = currentSpeakingIds;
		emitEvent("active_speakers_changed", "", "", JSON.stringify(currentSpeakingIds));
	}
	if(Global.overlaySuppressed){
		if(Global.overlayMode == 2){
			refreshMinimizedVideoRenderer(room!!);
		}
		return;
	}
	runOnUiThread(fun(){
		// Suppression is checked again because it may change before this posted block runs.
		if(Global.overlaySuppressed){
			return;
		}
		rebuildGroupGrid(room);
	});
}
