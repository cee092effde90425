/*
 * Builds the group-call views from overlay fields and participant snapshots kept in Global: the
 * incoming-call screen and a grid of participant tiles. rebuildGroupIncomingView fills a container
 * with the title, caller avatar, name and invite line, and on tall screens adds a row of invited
 * participants. createGroupParticipantTile pushes each tile's views, renderer and track onto
 * parallel Global arrays so they share one index per participant. refreshGroupParticipantTiles
 * updates those arrays in place while the ids still match in order, and returns false otherwise.
 * releaseGroupParticipantRenderers detaches tracks, releases renderers and empties every array.
 */
package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

// This file holds one section of the call overlay helpers: the group incoming
// view, the group participant grid and the video tiles that fill it. The helpers
// it calls from other sections are listed below.
//
// fun localizedText(key: String): String
// fun localizedGroupWaitingCount(count: Int): String
// fun setCallIcon(activity: Activity, iconView: ImageView, iconName: String): Boolean
// fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable
// fun createGroupParticipantBackground(speaking: Boolean, density: Float): GradientDrawable
// fun readAvatarBitmap(activity: Activity, avatar: String): Bitmap?
// fun createCallAvatarView(activity: Activity, density: Float): View
// fun readGroupParticipantSnapshots(): UTSArray<UTSJSONObject>
// fun createGroupIncomingAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View
// fun readFirstVideoTrackFromParticipant(participant: Participant): VideoTrack?
// fun readLocalVideoTrack(room: Room): VideoTrack?

fun rebuildGroupIncomingView(): Unit {
	val container = Global.groupIncomingView;
	val activity = UTSAndroid.getUniActivity();
	if (container == null || activity == null) {
		return;
	}

	val density = activity.getResources().getDisplayMetrics().density;
	val snapshots = readGroupParticipantSnapshots();
	// The key joins locale, group name, peer name, peer avatar and the raw participants JSON with
	// "|", for example "en|Team|Ann|a.png|[...]". A change in any one of them forces a rebuild.
	val snapshotKey = Global.overlayLocale + "|" + Global.overlayGroupName + "|" + Global.overlayPeerName + "|" + Global.overlayPeerAvatar + "|" + Global.overlayParticipantsJson;
	// The rebuild is skipped only when the key matches and the container still has children, so a
	// container emptied elsewhere is rebuilt even with an unchanged key.
	if (Global.groupIncomingSnapshotKey == snapshotKey && container.getChildCount() > 0) {
		return;
	}
	Global.groupIncomingSnapshotKey = snapshotKey;
	container.removeAllViews();

	val groupTitle = TextView(activity);
	val titleText = if (Global.overlayGroupName != "") Global.overlayGroupName else localizedText("group_call");
	groupTitle.setText(titleText);
	groupTitle.setTextColor(Color.WHITE);
	groupTitle.setTextSize(24f);
	// The weight-based Typeface.create overload exists only from API 28, so older devices use the
	// medium sans-serif family instead.
	if (Build.VERSION.SDK_INT >= 28) {
		groupTitle.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false));
	} else {
		groupTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}
	groupTitle.setGravity(Gravity.CENTER);
	groupTitle.setSingleLine(true);
	container.addView(groupTitle, LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
	));

	// Converts dp to pixels. At density 2.75 the 92dp avatar is round(253.0) = 253 px square.
	val avatarSize = Math.round(92f * density).toInt();
	val avatarView = createCallAvatarView(activity, density);
	val avatarParams = LinearLayout.LayoutParams(avatarSize, avatarSize);
	avatarParams.topMargin = Math.round(18f * density).toInt();
	avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
	container.addView(avatarView, avatarParams);

	val nameView = TextView(activity);
	val peerName = if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("group");
	nameView.setText(peerName);
	nameView.setTextColor(Color.WHITE);
	nameView.setTextSize(18f);
	nameView.setGravity(Gravity.CENTER);
	nameView.setSingleLine(true);
	nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	val nameParams = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
	);
	nameParams.topMargin = Math.round(16f * density).toInt();
	container.addView(nameView, nameParams);

	val inviteText = TextView(activity);
	inviteText.setText(localizedText("group_invite"));
	inviteText.setTextColor(Color.rgb(182, 186, 195));
	inviteText.setTextSize(16f);
	inviteText.setGravity(Gravity.CENTER);
	val inviteParams = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
	);
	inviteParams.topMargin = Math.round(8f * density).toInt();
	container.addView(inviteText, inviteParams);

	val displayMetrics = activity.getResources().getDisplayMetrics();
	// On screens no taller than 600dp the invitee section is left out. For example, at density 2.0
	// with heightPixels 1200, 1200 <= 1200 returns here.
	if (displayMetrics.heightPixels <= Math.round(600f * density).toInt()) {
		return;
	}

	val inviteeSnapshots = UTSArray<UTSJSONObject>();
	var skippedPeerDuplicate = false;
	// The loop visits every snapshot but only acts while fewer than five invitees have been
	// collected, so at most five are shown.
	for (snapshot in snapshots) {
		if (inviteeSnapshots.length.toInt() < 5) {
			val userId = snapshot.getString("userId", "");
			// The local user is excluded whether it is marked by the isSelf flag or only by a
			// matching userId.
			if (snapshot.getBoolean("isSelf", false) || userId == Global.localUserId) {
				continue;
			}
			// A snapshot whose nickname and avatar both equal the peer shown above counts as a
			// duplicate of that peer.
			val duplicatesPeerFallback = snapshot.getString("nickname", "") == Global.overlayPeerName &&
				snapshot.getString("avatar", "") == Global.overlayPeerAvatar;
			// Initiators are always skipped, and the first duplicate of the peer is also skipped.
			// Either one sets the flag, so later look-alikes are kept. Example: [initiator A,
			// peer-lookalike B, invited C]: A is skipped and sets the flag, so B is not skipped
			// and is then pushed if its status is invited.
			if (snapshot.getBoolean("isInitiator", false) || (!skippedPeerDuplicate && duplicatesPeerFallback)) {
				skippedPeerDuplicate = true;
				continue;
			}
			// Only entries whose status is exactly "invited" go into the row. Joined or other
			// statuses are dropped.
			if (snapshot.getString("status", "") == "invited") {
				inviteeSnapshots.push(snapshot);
			}
		}
	}
	if (inviteeSnapshots.length.toInt() == 0) {
		return;
	}

	val othersTitle = TextView(activity);
	othersTitle.setText(localizedText("group_others"));
	othersTitle.setTextColor(Color.rgb(182, 186, 195));
	othersTitle.setTextSize(14f);
	othersTitle.setGravity(Gravity.CENTER);
	val othersParams = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
	);
	othersParams.topMargin = Math.round(26f * density).toInt();
	container.addView(othersTitle, othersParams);

	val othersRow = LinearLayout(activity);
	othersRow.setOrientation(LinearLayout.HORIZONTAL);
	othersRow.setGravity(Gravity.CENTER);
	// Each avatar is 48dp, with a 12dp gap before every avatar after the first. Five avatars at
	// density 2 need 5*96 + 4*24 = 576 px.
	inviteeSnapshots.forEach { snapshot: UTSJSONObject, index: Number ->
		val avatarSize = Math.round(48f * density).toInt();
		val avatarView = createGroupIncomingAvatarView(activity, snapshot, density);
		val avatarParams = LinearLayout.LayoutParams(avatarSize, avatarSize);
		if (index.toInt() > 0) {
			avatarParams.leftMargin = Math.round(12f * density).toInt();
		}
		othersRow.addView(avatarView, avatarParams);
	};
	val othersRowParams = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		Math.round(48f * density).toInt()
	);
	othersRowParams.topMargin = Math.round(12f * density).toInt();
	container.addView(othersRow, othersRowParams);

	val waitingCount = TextView(activity);
	// The count passed in is the number of avatars shown (at most five), not every invited
	// snapshot.
	waitingCount.setText(localizedGroupWaitingCount(inviteeSnapshots.length.toInt()));
	waitingCount.setTextColor(Color.rgb(182, 186, 195));
	waitingCount.setTextSize(13f);
	waitingCount.setGravity(Gravity.CENTER);
	val waitingCountParams = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
	);
	waitingCountParams.topMargin = Math.round(12f * density).toInt();
	container.addView(waitingCount, waitingCountParams);
}

fun releaseGroupParticipantRenderers(): Unit {
	// Renderers and tracks are paired by index, so each renderer is removed from its own track
	// before it is released.
	Global.groupParticipantRenderers.forEach { renderer: TextureViewRenderer, index: Number ->
		val track = Global.groupParticipantTracks[index.toInt()];
		if (track != null) {
			track.removeRenderer(renderer as VideoSink);
		}
		renderer.release();
	};
	// The arrays are replaced with new empty ones, and the grid key is cleared so that the next
	// grid build is not skipped as unchanged.
	Global.groupParticipantIds = UTSArray();
	Global.groupParticipantRenderers = UTSArray();
	Global.groupParticipantTracks = UTSArray();
	Global.groupParticipantTileViews = UTSArray();
	Global.groupParticipantAvatarViews = UTSArray();
	Global.groupParticipantMicrophoneViews = UTSArray();
	Global.groupParticipantStatusViews = UTSArray();
	Global.groupGridSnapshotKey = "";
}

/**
 * The local user's id resolves to the local track. Any other id is matched against remote
 * participant identities, and null is returned when nothing matches.
 */
fun readGroupParticipantVideoTrack(room: Room, participantId: String): VideoTrack? {
	if (participantId == Global.localUserId) {
		return readLocalVideoTrack(room);
	}
	for (entry in room.remoteParticipants.entries) {
		val identity = entry.key.value;
		if (identity == participantId) {
			return readFirstVideoTrackFromParticipant(entry.value);
		}
	}
	return null;
}

fun createGroupParticipantAvatarView(
	activity: Activity,
	snapshot: UTSJSONObject,
	density: Float
): View {
	// The nickname falls back to the userId when the snapshot has no nickname key.
	val fallbackName = snapshot.getString("userId", "");
	val nickname = snapshot.getString("nickname", fallbackName);
	val avatar = snapshot.getString("avatar", "");
	val avatarBitmap = readAvatarBitmap(activity, avatar);
	// When the bitmap loads, it is cropped to fill the view, and clipping to the 10dp rounded
	// background keeps its corners rounded.
	if (avatarBitmap != null) {
		val avatarImage = ImageView(activity);
		avatarImage.setImageBitmap(avatarBitmap);
		avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		avatarImage.setBackground(createRoundedDrawable(
			Color.argb(255, 238, 238, 232),
			10f * density
		));
		avatarImage.setClipToOutline(true);
		return avatarImage;
	}

	val avatarText = TextView(activity);
	var avatarLabel = "";
	// Without a bitmap, the avatar shows the first character of the nickname, or of the localized
	// "group" text when the nickname is empty.
	if (nickname != "") {
		avatarLabel = nickname.substring(0, 1);
	} else {
		avatarLabel = localizedText("group").take(1);
	}
	avatarText.setText(avatarLabel);
	avatarText.setTextColor(Color.WHITE);
	avatarText.setTextSize(30f);
	avatarText.setGravity(Gravity.CENTER);
	avatarText.setBackground(createRoundedDrawable(
		Color.argb(180, 55, 62, 72),
		10f * density
	));
	avatarText.setClipToOutline(true);
	return avatarText;
}

fun refreshGroupParticipantTiles(room: Room, snapshots: UTSArray<UTSJSONObject>): Boolean {
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return false;
	}
	val density = activity.getResources().getDisplayMetrics().density;
	// Every parallel array must hold one entry per snapshot. A false result tells the caller the
	// tiles cannot be updated in place. Tiles built with a null room push no renderer, which makes
	// this length check fail.
	val snapshotCount = snapshots.length.toInt();
	if (
		Global.groupParticipantIds.length.toInt() != snapshotCount ||
		Global.groupParticipantRenderers.length.toInt() != snapshotCount ||
		Global.groupParticipantTileViews.length.toInt() != snapshotCount ||
		Global.groupParticipantAvatarViews.length.toInt() != snapshotCount ||
		Global.groupParticipantMicrophoneViews.length.toInt() != snapshotCount ||
		Global.groupParticipantStatusViews.length.toInt() != snapshotCount
	) {
		return false;
	}
	for (index in 0 until snapshotCount) {
		val snapshot = snapshots[index] as UTSJSONObject;
		val participantId = snapshot.getString("userId", "");
		// Ids must match index by index. On a mismatch, false is returned, but tiles at earlier
		// indices have already been updated.
		if (Global.groupParticipantIds[index] != participantId) {
			return false;
		}
		val renderer = Global.groupParticipantRenderers[index] as TextureViewRenderer;
		val previousTrack = Global.groupParticipantTracks[index] as VideoTrack?;
		val videoTrack = readGroupParticipantVideoTrack(room, participantId);
		// When the track has changed, the renderer is moved from the old track to the new one. The
		// new track is stored so that a later refresh or release detaches the right one.
		if (previousTrack != videoTrack) {
			if (previousTrack != null) {
				previousTrack.removeRenderer(renderer as VideoSink);
			}
			if (videoTrack != null) {
				videoTrack.addRenderer(renderer as VideoSink);
			}
			Global.groupParticipantTracks[index] = videoTrack;
		}
		// The renderer and the avatar always have opposite visibility: video when a track exists,
		// the avatar otherwise.
		renderer.setVisibility(if (videoTrack == null) View.GONE else View.VISIBLE);
		val avatar = Global.groupParticipantAvatarViews[index] as View;
		avatar.setVisibility(if (videoTrack == null) View.VISIBLE else View.GONE);
		val tile = Global.groupParticipantTileViews[index] as FrameLayout;
		val isSpeaking = snapshot.getBoolean("speaking", false);
		// A new background is created on every refresh so the tile reflects the current speaking
		// flag.
		tile.setBackground(createGroupParticipantBackground(isSpeaking, density));
		val microphone = Global.groupParticipantMicrophoneViews[index] as ImageView;
		val microphoneEnabled = snapshot.getBoolean("microphoneEnabled", true);
		// The muted-microphone icon appears only when microphoneEnabled is false. A missing key
		// counts as enabled, so the icon stays hidden.
		microphone.setVisibility(if (microphoneEnabled) View.GONE else View.VISIBLE);
		val status = snapshot.getString("status", "");
		val isInvited = status == "invited";
		val statusView = Global.groupParticipantStatusViews[index] as TextView;
		// The waiting text, and its visibility below, depend only on whether the status is
		// "invited".
		statusView.setText(if (isInvited) localizedText("waiting_answer") else "");
		val updatedStatusView = Global.groupParticipantStatusViews[index] as TextView;
		updatedStatusView.setVisibility(if (isInvited) View.VISIBLE else View.GONE);
	}
	return true;
}

fun createGroupParticipantTile(
	activity: Activity,
	room: Room?,
	snapshot: UTSJSONObject,
	density: Float
): FrameLayout {
	val participantId = snapshot.getString("userId", "");
	val nickname = snapshot.getString("nickname", participantId);
	val isSpeaking = snapshot.getBoolean("speaking", false);
	val tile = FrameLayout(activity);
	tile.setBackground(createGroupParticipantBackground(isSpeaking, density));
	tile.setClipToOutline(true);
	// The id and tile are pushed first. The renderer and track follow only when a room exists. The
	// avatar, microphone and status views are always pushed. Tiles must be built in snapshot order
	// so that the indices line up for refresh.
	Global.groupParticipantIds.push(participantId);
	Global.groupParticipantTileViews.push(tile);

	var videoTrack: VideoTrack? = null;
	if (room != null) {
		val rendererView = TextureViewRenderer(activity);
		// The renderer is initialized through the room before any track is attached to it.
		room.initVideoRenderer(rendererView);
		rendererView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
		val isSelf = participantId == Global.localUserId;
		// Only the local user's video is mirrored.
		rendererView.setMirror(isSelf);
		videoTrack = readGroupParticipantVideoTrack(room, participantId);
		if (videoTrack != null) {
			videoTrack.addRenderer(rendererView as VideoSink);
			rendererView.setVisibility(View.VISIBLE);
		} else {
			rendererView.setVisibility(View.GONE);
		}
		Global.groupParticipantRenderers.push(rendererView);
		Global.groupParticipantTracks.push(videoTrack);
		val rendererParams = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);
		// The renderer is added first, so the avatar, name bar, icon and status, which are added
		// later, draw on top of the video.
		tile.addView(rendererView, rendererParams);
	}

	val avatarView = createGroupParticipantAvatarView(activity, snapshot, density);
	// The avatar covers the tile only when there is no video track, which also covers the case of
	// a null room.
	avatarView.setVisibility(if (videoTrack == null) View.VISIBLE else View.GONE);
	val avatarSize = Math.round(72f * density).toInt();
	val avatarParams = FrameLayout.LayoutParams(avatarSize, avatarSize);
	avatarParams.gravity = Gravity.CENTER;
	tile.addView(avatarView, avatarParams);
	Global.groupParticipantAvatarViews.push(avatarView);

	val nameView = TextView(activity);
	nameView.setText(nickname);
	nameView.setTextColor(Color.WHITE);
	nameView.setTextSize(13f);
	nameView.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT);
	// The 34dp right padding keeps the name clear of the 16dp microphone icon placed 10dp from the
	// right edge (10 + 16 = 26dp, plus 8dp of space).
	nameView.setPadding(
		Math.round(10f * density).toInt(),
		0,
		Math.round(34f * density).toInt(),
		0
	);
	nameView.setBackgroundColor(Color.argb(96, 0, 0, 0));
	val nameParams = FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		Math.round(32f * density).toInt()
	);
	nameParams.gravity = Gravity.BOTTOM;
	tile.addView(nameView, nameParams);

	val microphone = ImageView(activity);
	microphone.setScaleType(ImageView.ScaleType.FIT_CENTER);
	// The icon always shows the closed microphone. Mute state is expressed only by toggling its
	// visibility.
	setCallIcon(activity, microphone, "icon_video_chat_mic_close.png");
	val microphoneEnabled = snapshot.getBoolean("microphoneEnabled", true);
	microphone.setVisibility(if (microphoneEnabled) View.GONE else View.VISIBLE);
	val microphoneSize = Math.round(16f * density).toInt();
	val microphoneParams = FrameLayout.LayoutParams(microphoneSize, microphoneSize);
	microphoneParams.gravity = Gravity.BOTTOM or Gravity.RIGHT;
	microphoneParams.rightMargin = Math.round(10f * density).toInt();
	microphoneParams.bottomMargin = Math.round(8f * density).toInt();
	tile.addView(microphone, microphoneParams);
	Global.groupParticipantMicrophoneViews.push(microphone);

	val status = snapshot.getString("status", "");
	val isInvited = status == "invited";
	val statusView = TextView(activity);
	statusView.setText(if (isInvited) localizedText("waiting_answer") else "");
	statusView.setTextColor(Color.WHITE);
	statusView.setTextSize(12f);
	statusView.setGravity(Gravity.CENTER);
	statusView.setPadding(
		Math.round(8f * density).toInt(),
		0,
		Math.round(8f * density).toInt(),
		0
	);
	statusView.setBackground(createRoundedDrawable(
		Color.argb(148, 0, 0, 0),
		Math.round(10f * density).toFloat()
	));
	statusView.setVisibility(if (isInvited) View.VISIBLE else View.GONE);
	val statusParams = FrameLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT,
		Math.round(24f * density).toInt()
	);
	// The status badge sits in the top-right corner, inset 8dp on both sides, and is hidden unless
	// the participant is invited.
	statusParams.gravity = Gravity.TOP or Gravity.RIGHT;
	statusParams.topMargin = Math.round(8f * density).toInt();
	statusParams.rightMargin = Math.round(8f * density).toInt();
	tile.addView(statusView, statusParams);
	Global.groupParticipantStatusViews.push(statusView);
	return tile;
}
