package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.substring
import io.dcloud.uts.utsArrayOf
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

fun rebuildGroupIncomingView() {
  val root = Global.groupIncomingView
  val activity = UTSAndroid.getUniActivity()
  if (root == null || activity == null) {
    return
  }
  val density = activity.resources.displayMetrics.density
  val participants = readGroupParticipantSnapshots()
  // The key covers every overlay field shown here, so an unchanged call keeps the existing views.
  // The rebuild still runs when the root is empty, for example after its views were cleared
  // elsewhere.
  val incomingSnapshotKey = Global.overlayLocale + "|" + Global.overlayGroupName + "|" + Global.overlayPeerName + "|" + Global.overlayPeerAvatar + "|" + Global.overlayParticipantsJson
  if (Global.groupIncomingSnapshotKey == incomingSnapshotKey && root.childCount > 0) {
    return
  }
  Global.groupIncomingSnapshotKey = incomingSnapshotKey
  root.removeAllViews()
  val title = TextView(activity)
  title.setText(if (Global.overlayGroupName != "") Global.overlayGroupName else localizedText("group_call"))
  title.setTextColor(Color.WHITE)
  title.setTextSize(24.0f)
  // The numeric weight overload of Typeface.create exists only from API 28. Older devices use the
  // medium sans-serif family instead.
  if (Build.VERSION.SDK_INT >= 28) {
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false))
  } else {
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
  }
  title.setGravity(Gravity.CENTER)
  title.setSingleLine(true)
  root.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
  val avatar = createCallAvatarView(activity, density)
  // This is a 92dp square. At density 3.0 it is 276px on each side.
  val avatarParams = LinearLayout.LayoutParams(Math.round((92.0f * density).toDouble()).toInt(), Math.round((92.0f * density).toDouble()).toInt())
  avatarParams.topMargin = Math.round((18.0f * density).toDouble()).toInt()
  avatarParams.gravity = Gravity.CENTER_HORIZONTAL
  root.addView(avatar, avatarParams)
  val peer = TextView(activity)
  peer.setText(if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("group"))
  peer.setTextColor(Color.WHITE)
  peer.setTextSize(18.0f)
  peer.setGravity(Gravity.CENTER)
  peer.setSingleLine(true)
  peer.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
  val peerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  peerParams.topMargin = Math.round((16.0f * density).toDouble()).toInt()
  root.addView(peer, peerParams)
  val subtitle = TextView(activity)
  subtitle.setText(localizedText("group_invite"))
  subtitle.setTextColor(Color.rgb(182, 186, 195))
  subtitle.setTextSize(16.0f)
  subtitle.setGravity(Gravity.CENTER)
  val subtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  subtitleParams.topMargin = Math.round((8.0f * density).toDouble()).toInt()
  root.addView(subtitle, subtitleParams)
  val screenHeight = activity.resources.displayMetrics.heightPixels
  // Screens no taller than 600dp show only the header. At density 2.0 the limit is 1200px, so a
  // 1200px-tall screen stops here.
  if (screenHeight <= Math.round((600.0f * density).toDouble()).toInt()) {
    return
  }
  var hasAcceptedOtherParticipant = false
  val waitingParticipants: UTSArray<UTSJSONObject> = utsArrayOf()
  // Collects up to five invited participants, skipping the initiator and the first one matching the displayed peer.
  for (snapshot in participants) {
    // This uses continue, not break, so the loop visits every snapshot but adds none after the
    // fifth.
    if (waitingParticipants.length.toInt() >= 5) {
      continue
    }
    val userId = snapshot.getString("userId", "") as String
    if (snapshot.getBoolean("isSelf", false) == true || userId == Global.localUserId) {
      continue
    }
    val peerAvatar = snapshot.getString("nickname", "") == Global.overlayPeerName && snapshot.getString("avatar", "") == Global.overlayPeerAvatar
    // The initiator also sets the flag. Once the initiator has been seen, a later entry matching
    // the peer's name and avatar is kept, not skipped.
    if (snapshot.getBoolean("isInitiator", false) == true || (!hasAcceptedOtherParticipant && peerAvatar)) {
      hasAcceptedOtherParticipant = true
      continue
    }
    if (snapshot.getString("status", "") == "invited") {
      waitingParticipants.push(snapshot)
    }
  }
  // When no one is waiting, the waiting header, avatar row and count text are all omitted.
  if (waitingParticipants.length == 0) {
    return
  }
  val waitingTitle = TextView(activity)
  waitingTitle.setText(localizedText("group_others"))
  waitingTitle.setTextColor(Color.rgb(182, 186, 195))
  waitingTitle.setTextSize(14.0f)
  waitingTitle.setGravity(Gravity.CENTER)
  val waitingTitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  waitingTitleParams.topMargin = Math.round((26.0f * density).toDouble()).toInt()
  root.addView(waitingTitle, waitingTitleParams)
  val avatarRow = LinearLayout(activity)
  avatarRow.setOrientation(LinearLayout.HORIZONTAL)
  avatarRow.setGravity(Gravity.CENTER)
  waitingParticipants.forEach({ snapshot, index ->
    val view = createGroupIncomingAvatarView(activity, snapshot, density)
    val viewParams = LinearLayout.LayoutParams(Math.round((48.0f * density).toDouble()).toInt(), Math.round((48.0f * density).toDouble()).toInt())
    // The margin goes only between avatars, so the centred row has no leading gap.
    if (index.toInt() > 0) {
      viewParams.leftMargin = Math.round((12.0f * density).toDouble()).toInt()
    }
    avatarRow.addView(view, viewParams)
  })
  val avatarRowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round((48.0f * density).toDouble()).toInt())
  avatarRowParams.topMargin = Math.round((12.0f * density).toDouble()).toInt()
  root.addView(avatarRow, avatarRowParams)
  val waitingText = TextView(activity)
  // The count is the number shown, capped at five, not the total number of invited participants.
  waitingText.setText(localizedGroupWaitingCount(waitingParticipants.length.toInt()))
  waitingText.setTextColor(Color.rgb(182, 186, 195))
  waitingText.setTextSize(13.0f)
  waitingText.setGravity(Gravity.CENTER)
  val waitingTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
  waitingTextParams.topMargin = Math.round((12.0f * density).toDouble()).toInt()
  root.addView(waitingText, waitingTextParams)
}

fun releaseGroupParticipantRenderers() {
  // The renderer is detached from its track before release, so the track stops delivering frames
  // to a released sink.
  Global.groupParticipantRenderers.forEach({ renderer, index ->
    val number = index as Number
    // Tracks share indexes with renderers, and a slot may hold null when the participant had no
    // video.
    val track = Global.groupParticipantTracks[number as Number] as VideoTrack?
    if (track != null) {
      track.removeRenderer(renderer as VideoSink)
    }
    renderer.release()
  })
  Global.groupParticipantIds = utsArrayOf()
  Global.groupParticipantRenderers = utsArrayOf()
  Global.groupParticipantTracks = utsArrayOf()
  Global.groupParticipantTileViews = utsArrayOf()
  Global.groupParticipantAvatarViews = utsArrayOf()
  Global.groupParticipantMicrophoneViews = utsArrayOf()
  Global.groupParticipantStatusViews = utsArrayOf()
  // Clearing the key makes the next grid build run even if the participants are unchanged.
  Global.groupGridSnapshotKey = ""
}

fun readGroupParticipantVideoTrack(room: Room, participantId: String): VideoTrack? {
  // The local user has no remote participant entry, so its track is read from the local side.
  if (participantId == Global.localUserId) {
    return readLocalVideoTrack(room)
  }
  for (entry in room.remoteParticipants.entries) {
    // Remote participants are matched by the string value of their identity key. An unknown id
    // yields null.
    if (entry.key.value == participantId) {
      return readFirstVideoTrackFromParticipant(entry.value)
    }
  }
  return null
}

fun createGroupParticipantAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View {
  // The nickname falls back to the userId, then to an empty string.
  val displayName = (snapshot.getString("nickname", snapshot.getString("userId", "")) ?: "") as String
  val avatarBitmap = readAvatarBitmap(activity, snapshot.getString("avatar", "") ?: "")
  val radius = 10.0f * density
  if (avatarBitmap != null) {
    val image = ImageView(activity)
    image.setImageBitmap(avatarBitmap)
    image.setScaleType(ImageView.ScaleType.CENTER_CROP)
    image.setBackground(createRoundedDrawable(Color.argb(0xff, 0xee, 0xee, 0xe8), radius))
    image.setClipToOutline(true)
    return image
  }
  val text = TextView(activity)
  // Without an image, the tile shows the first character of the name, or of the localized "group"
  // text when the name is empty.
  text.setText(if (displayName != "") displayName.substring(0 as Number, 1 as Number) else localizedText("group").substring(0 as Number, 1 as Number))
  text.setTextColor(Color.WHITE)
  text.setTextSize(30.0f)
  text.setGravity(Gravity.CENTER)
  text.setBackground(createRoundedDrawable(Color.argb(180, 55, 62, 72), radius))
  text.setClipToOutline(true)
  return text
}

fun refreshGroupParticipantTiles(room: Room, snapshots: UTSArray<UTSJSONObject>): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    return false
  }
  val density = activity.resources.displayMetrics.density
  // All per-tile arrays must line up one-to-one with the snapshots. Any length mismatch means the
  // tiles cannot be updated in place.
  if (Global.groupParticipantIds.length != snapshots.length || Global.groupParticipantRenderers.length != snapshots.length || Global.groupParticipantTileViews.length != snapshots.length || Global.groupParticipantAvatarViews.length != snapshots.length || Global.groupParticipantMicrophoneViews.length != snapshots.length || Global.groupParticipantStatusViews.length != snapshots.length) {
    return false
  }
  for (index in snapshots.indices) {
    val snapshot = snapshots[index]
    val userId = (snapshot.getString("userId", "") ?: "") as String
    // A reordered or replaced participant at the same index also forces the false result.
    if (Global.groupParticipantIds[index] != userId) {
      return false
    }
    val renderer = Global.groupParticipantRenderers[index] as TextureViewRenderer
    val previousTrack = Global.groupParticipantTracks[index] as VideoTrack?
    val videoTrack = readGroupParticipantVideoTrack(room, userId)
    // The renderer is moved only when the track actually changed, so it is never added to the same
    // track twice.
    if (previousTrack != videoTrack) {
      if (previousTrack != null) {
        previousTrack.removeRenderer(renderer as VideoSink)
      }
      if (videoTrack != null) {
        videoTrack.addRenderer(renderer as VideoSink)
      }
      Global.groupParticipantTracks[index] = videoTrack
    }
    renderer.setVisibility(if (videoTrack == null) View.GONE else View.VISIBLE)
    (Global.groupParticipantAvatarViews[index] as View).setVisibility(if (videoTrack == null) View.VISIBLE else View.GONE)
    (Global.groupParticipantTileViews[index] as FrameLayout).setBackground(createGroupParticipantBackground(snapshot.getBoolean("speaking", false) == true, density))
    (Global.groupParticipantMicrophoneViews[index] as ImageView).setVisibility(if (snapshot.getBoolean("microphoneEnabled", true) == true) View.GONE else View.VISIBLE)
    val isInvited = snapshot.getString("status", "") == "invited"
    (Global.groupParticipantStatusViews[index] as TextView).setText(if (isInvited) localizedText("waiting_answer") else "")
    (Global.groupParticipantStatusViews[index] as TextView).setVisibility(if (isInvited) View.VISIBLE else View.GONE)
  }
  return true
}

/**
 * This pushes into the shared per-index arrays in a fixed order. With a null room, no renderer or
 * track is pushed, so those arrays fall behind the ids and refreshGroupParticipantTiles returns
 * false until a full rebuild.
 */
fun createGroupParticipantTile(activity: Activity, room: Room?, snapshot: UTSJSONObject, density: Float): FrameLayout {
  val userId = (snapshot.getString("userId", "") ?: "") as String
  val displayName = (snapshot.getString("nickname", userId) ?: userId) as String
  val speaking = snapshot.getBoolean("speaking", false) == true
  val tile = FrameLayout(activity)
  tile.setBackground(createGroupParticipantBackground(speaking, density))
  tile.setClipToOutline(true)
  Global.groupParticipantIds.push(userId)
  Global.groupParticipantTileViews.push(tile)
  var hasVideo = false
  if (room != null) {
    val renderer = TextureViewRenderer(activity)
    room.initVideoRenderer(renderer)
    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    // Only the local user's own video is mirrored.
    renderer.setMirror(userId == Global.localUserId)
    val videoTrack = readGroupParticipantVideoTrack(room, userId)
    if (videoTrack != null) {
      videoTrack.addRenderer(renderer as VideoSink)
      renderer.setVisibility(View.VISIBLE)
      hasVideo = true
    } else {
      renderer.setVisibility(View.GONE)
    }
    Global.groupParticipantRenderers.push(renderer)
    Global.groupParticipantTracks.push(videoTrack)
    tile.addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }
  val avatar = createGroupParticipantAvatarView(activity, snapshot, density)
  // The avatar and the renderer are shown exclusively: the avatar appears only when no video track
  // was attached.
  avatar.setVisibility(if (hasVideo) View.GONE else View.VISIBLE)
  val avatarSize = Math.round(72.0f * density).toInt()
  val avatarParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
  avatarParams.gravity = Gravity.CENTER
  tile.addView(avatar, avatarParams)
  Global.groupParticipantAvatarViews.push(avatar)
  val nameLabel = TextView(activity)
  nameLabel.setText(displayName)
  nameLabel.setTextColor(Color.WHITE)
  nameLabel.setTextSize(13.0f)
  nameLabel.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
  // The 34dp right padding keeps the name clear of the mute icon, which takes 16dp plus a 10dp
  // margin, or 26dp.
  nameLabel.setPadding(Math.round((10.0f * density).toDouble()).toInt(), 0, Math.round((34.0f * density).toDouble()).toInt(), 0)
  nameLabel.setBackgroundColor(Color.argb(96, 0, 0, 0))
  val nameParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round((32.0f * density).toDouble()).toInt())
  nameParams.gravity = Gravity.BOTTOM
  tile.addView(nameLabel, nameParams)
  val microphoneMuted = snapshot.getBoolean("microphoneEnabled", true) != true
  val microphoneIcon = ImageView(activity)
  microphoneIcon.setScaleType(ImageView.ScaleType.FIT_CENTER)
  setCallIcon(activity, microphoneIcon, "icon_video_chat_mic_close.png")
  microphoneIcon.setVisibility(if (microphoneMuted) View.VISIBLE else View.GONE)
  val microphoneSize = Math.round(16.0f * density).toInt()
  val microphoneParams = FrameLayout.LayoutParams(microphoneSize, microphoneSize)
  microphoneParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
  microphoneParams.rightMargin = Math.round((10.0f * density).toDouble()).toInt()
  microphoneParams.bottomMargin = Math.round((8.0f * density).toDouble()).toInt()
  tile.addView(microphoneIcon, microphoneParams)
  Global.groupParticipantMicrophoneViews.push(microphoneIcon)
  val isInvited = snapshot.getString("status", "") == "invited"
  val statusLabel = TextView(activity)
  statusLabel.setText(if (isInvited) localizedText("waiting_answer") else "")
  statusLabel.setTextColor(Color.WHITE)
  statusLabel.setTextSize(12.0f)
  statusLabel.setGravity(Gravity.CENTER)
  statusLabel.setPadding(Math.round((8.0f * density).toDouble()).toInt(), 0, Math.round((8.0f * density).toDouble()).toInt(), 0)
  // The corner radius is rounded to whole pixels. At density 2.5, 10dp gives 25px.
  statusLabel.setBackground(createRoundedDrawable(Color.argb(148, 0, 0, 0), Math.round((10.0f * density).toDouble()).toFloat()))
  statusLabel.setVisibility(if (isInvited) View.VISIBLE else View.GONE)
  val statusParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Math.round((24.0f * density).toDouble()).toInt())
  statusParams.gravity = Gravity.TOP or Gravity.RIGHT
  statusParams.topMargin = Math.round((8.0f * density).toDouble()).toInt()
  statusParams.rightMargin = Math.round((8.0f * density).toDouble()).toInt()
  tile.addView(statusLabel, statusParams)
  Global.groupParticipantStatusViews.push(statusLabel)
  return tile
}
