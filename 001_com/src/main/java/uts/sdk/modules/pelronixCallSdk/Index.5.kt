package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.times
import io.livekit.android.room.Room

private val LOG_TAG: String = "pelronixCallSdk"

fun createTopIconButton(
  activity: Activity,
  iconName: String,
  status: String,
  density: Float
): FrameLayout {
  val button = FrameLayout(activity)
  button.setBackgroundColor(Color.TRANSPARENT)
  val iconBitmap = readCallIconBitmap(activity, iconName)
  if (iconBitmap != null) {
    val iconView = ImageView(activity)
    iconView.setImageBitmap(iconBitmap)
    iconView.setScaleType(ImageView.ScaleType.FIT_CENTER)
    val iconSize = Math.round(24 * density).toInt()
    val params = FrameLayout.LayoutParams(iconSize, iconSize)
    params.gravity = android.view.Gravity.CENTER
    button.addView(iconView, params)
  } else {
    // Without the bitmap, two offset outlines are drawn 3dp apart diagonally. The one added second
    // draws on top.
    val rectWidth = Math.round(14 * density).toInt()
    val rectHeight = Math.round(10 * density).toInt()
    val smallRectA = createSmallWindowOutline(activity, density, 190)
    smallRectA.setTranslationX(Math.round(3 * density).toFloat())
    smallRectA.setTranslationY(Math.round(-3 * density).toFloat())
    val paramsA = FrameLayout.LayoutParams(rectWidth, rectHeight)
    paramsA.gravity = android.view.Gravity.CENTER
    button.addView(smallRectA, paramsA)
    val smallRectB = createSmallWindowOutline(activity, density, 0xFF)
    smallRectB.setTranslationX(Math.round(-3 * density).toFloat())
    smallRectB.setTranslationY(Math.round(3 * density).toFloat())
    val paramsB = FrameLayout.LayoutParams(rectWidth, rectHeight)
    paramsB.gravity = android.view.Gravity.CENTER
    button.addView(smallRectB, paramsB)
  }
  button.setClickable(true)
  button.setFocusable(true)
  // The call id is captured when the button is built, so a click reports that call even if the
  // overlay later switches calls.
  val callId = Global.overlayCallId
  button.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  return button
}

fun createNativeCallControl(
  activity: Activity,
  label: String,
  iconName: String,
  status: String,
  danger: Boolean,
  density: Float
): LinearLayout {
  val control = LinearLayout(activity)
  control.setOrientation(LinearLayout.VERTICAL)
  control.setGravity(android.view.Gravity.CENTER)
  control.setClickable(true)
  control.setFocusable(true)
  val callId = Global.overlayCallId
  control.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }

  val buttonSize = Math.round(67 * density).toInt()
  val button = ImageView(activity)
  button.setScaleType(ImageView.ScaleType.FIT_CENTER)
  val iconApplied = setCallIcon(activity, button, iconName)
  if (!iconApplied) {
    button.setBackground(createCircleDrawable(if (danger) Color.rgb(239, 77, 77) else Color.argb(42, 255, 255, 255)))
  }
  button.setClickable(true)
  // The icon and the label consume their own clicks and emit the same event, so a tap anywhere
  // emits once. They stay unfocusable so focus lands only on the whole control.
  button.setFocusable(false)
  button.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  control.addView(button, LinearLayout.LayoutParams(buttonSize, buttonSize))

  val labelView = TextView(activity)
  labelView.setText(label)
  labelView.setTextColor(Color.WHITE)
  labelView.setTextSize(12f)
  labelView.setGravity(android.view.Gravity.CENTER)
  labelView.setSingleLine(true)
  labelView.setClickable(true)
  labelView.setFocusable(false)
  labelView.setOnClickListener {
    emitNativeUiEvent(status, callId)
  }
  val labelParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  )
  labelParams.topMargin = Math.round(6 * density).toInt()
  control.addView(labelView, labelParams)

  // Registers the views for refreshNativeCallControls. A later control with the same status
  // replaces the earlier reference.
  if (status == "native_ui_toggle_camera") {
    Global.cameraIconView = button
    Global.cameraLabelView = labelView
  }
  if (status == "native_ui_toggle_microphone") {
    Global.microphoneIconView = button
    Global.microphoneLabelView = labelView
  }
  if (status == "native_ui_toggle_speaker") {
    Global.speakerIconView = button
    Global.speakerLabelView = labelView
  }
  if (status == "native_ui_hangup") {
    Global.hangupLabelView = labelView
  }
  return control
}

fun refreshNativeCallControls() {
  runOnUiThread(fun() {
    val activity = UTSAndroid.getUniActivity()
    // Without an activity no icon or label is refreshed.
    if (activity == null) {
      return
    }
    val cameraIconView = Global.cameraIconView
    val cameraLabelView = Global.cameraLabelView
    if (cameraIconView != null) {
      setCallIcon(activity, cameraIconView, if (Global.cameraEnabled) "chat_video_camera_open.png" else "chat_video_camera_close.png")
    }
    if (cameraLabelView != null) {
      cameraLabelView.setText(localizedText("camera"))
    }
    val microphoneIconView = Global.microphoneIconView
    val microphoneLabelView = Global.microphoneLabelView
    if (microphoneIconView != null) {
      setCallIcon(activity, microphoneIconView, if (Global.microphoneEnabled) "icon_video_chat_mic_open.png" else "icon_video_chat_mic_close.png")
    }
    if (microphoneLabelView != null) {
      microphoneLabelView.setText(localizedText("microphone"))
    }
    val speakerIconView = Global.speakerIconView
    val speakerLabelView = Global.speakerLabelView
    if (speakerIconView != null) {
      setCallIcon(activity, speakerIconView, if (Global.speakerEnabled) "icon_video_chat_speaker_open.png" else "icon_video_chat_speaker_close.png")
    }
    if (speakerLabelView != null) {
      speakerLabelView.setText(localizedText("speaker"))
    }
    val hangupLabelView = Global.hangupLabelView
    if (hangupLabelView != null) {
      hangupLabelView.setText(localizedText("hangup"))
    }
  })
}

fun applyOverlayOptions(options: XmLiveKitCallOverlayOptions) {
  // User choices (main pane, front camera) survive repeated option updates for the same call and
  // reset only when the call id changes.
  val isSameCall = Global.overlayCallId == options.callId
  if (!isSameCall) {
    Global.mainPaneLocal = false
    Global.preferFrontCamera = true
  }
  Global.overlayCallId = options.callId
  Global.overlayAppId = optionalOverlayText(options.appId, "")
  Global.overlayLocale = normalizeOverlayLocale(options.locale)
  Global.overlayMode = options.mode
  Global.overlayScope = optionalOverlayText(options.scope, "single")
  Global.overlayGroupName = optionalOverlayText(options.groupName, "")
  Global.overlayParticipantsJson = optionalOverlayText(options.participantsJson, "[]")
  Global.overlayCanInvite = options.canInvite == true
  Global.overlayIsCaller = options.isCaller == true
  Global.overlayStatus = options.status
  Global.overlayPeerName = options.peerName
  Global.overlayPeerAvatar = optionalOverlayText(options.peerAvatar, "")
  Global.overlayDurationText = optionalOverlayText(options.durationText, "")
  Global.cameraEnabled = options.cameraEnabled == true
  // The microphone defaults to on when the option is absent. Camera and speaker default to off.
  Global.microphoneEnabled = options.microphoneEnabled != false
  Global.speakerEnabled = options.speakerEnabled == true
}

fun overlayStatusText(): String {
  val status = Global.overlayStatus
  val isVideo = Global.overlayMode == 2
  if (status == "ringing") {
    // A group caller is checked before the general group case, so callers see "group_calling"
    // rather than a ringing text.
    if (isGroupOverlay() && Global.overlayIsCaller == true) {
      return localizedText("group_calling")
    }
    if (isGroupOverlay()) {
      return if (isVideo == true) localizedText("ringing_video") else localizedText("ringing_audio")
    }
    if (Global.overlayIsCaller == true) {
      return localizedText("calling")
    }
    return if (isVideo == true) localizedText("incoming_video") else localizedText("incoming_audio")
  } else if (status == "connecting") {
    return localizedText("connecting")
  } else if (status == "reconnecting") {
    return localizedText("reconnecting")
  } else if (status == "accepted") {
    // An accepted call with no duration text yet shows "00:00".
    return if (Global.overlayDurationText != "") Global.overlayDurationText else "00:00"
  } else if (status == "failed") {
    return localizedText("failed")
  } else if (status == "busy") {
    return localizedText("busy")
  }
  return localizedText("waiting")
}

fun overlayMediaTitle(): String {
  return if (Global.overlayMode == 2) localizedText("video_title") else localizedText("audio_title")
}

fun overlayHeaderTitle(): String {
  if (isGroupOverlay() && Global.overlayGroupName != "") {
    return Global.overlayGroupName
  }
  return overlayMediaTitle()
}

fun isGroupOverlay(): Boolean {
  return Global.overlayScope == "group"
}

fun isGroupIncomingOverlay(): Boolean {
  // Requires an explicit false, so this is true only for a ringing group call that was received.
  return isGroupOverlay() && Global.overlayStatus == "ringing" && Global.overlayIsCaller == false
}

fun createCallProfile(activity: Activity, density: Float): LinearLayout {
  val profile = LinearLayout(activity)
  profile.setOrientation(LinearLayout.VERTICAL)
  profile.setGravity(android.view.Gravity.CENTER)

  val avatar = createCallAvatarView(activity, density)
  val avatarSize = Math.round(86 * density).toInt()
  profile.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize))
  Global.profileAvatarView = avatar
  Global.profileAvatarSource = Global.overlayPeerAvatar

  val name = TextView(activity)
  name.setText(if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call"))
  name.setTextColor(Color.WHITE)
  name.setTextSize(24f)
  name.setGravity(android.view.Gravity.CENTER)
  name.setSingleLine(true)
  val nameParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.WRAP_CONTENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
  )
  nameParams.topMargin = Math.round(14 * density).toInt()
  profile.addView(name, nameParams)
  Global.peerNameView = name
  Global.profileWrapView = profile
  return profile
}

fun refreshCallProfileAvatar(activity: Activity, profile: LinearLayout, density: Float) {
  // Skips the rebuild when the avatar source is unchanged.
  if (Global.profileAvatarSource == Global.overlayPeerAvatar) {
    return
  }
  val previousAvatar = Global.profileAvatarView
  if (previousAvatar != null) {
    profile.removeView(previousAvatar)
  }
  val avatar = createCallAvatarView(activity, density)
  val avatarSize = Math.round(86 * density).toInt()
  // Index 0 keeps the new avatar above the name text.
  profile.addView(avatar, 0, LinearLayout.LayoutParams(avatarSize, avatarSize))
  Global.profileAvatarView = avatar
  Global.profileAvatarSource = Global.overlayPeerAvatar
}

fun shouldShowCallProfile(accepted: Boolean): Boolean {
  if (isGroupOverlay()) {
    return false
  }
  if (!accepted || Global.overlayMode != 2) {
    return true
  }
  // An accepted video call shows the profile only until a remote video track exists.
  return Global.remoteVideoTrack == null
}

fun positionCallProfile(activity: Activity, profile: LinearLayout) {
  if (isGroupOverlay()) {
    return
  }
  val density = activity.getResources().getDisplayMetrics().density
  val screenHeight = activity.getResources().getDisplayMetrics().heightPixels
  val topInset = systemBarInsetTop(activity)
  val bottomInset = systemBarInsetBottom(activity)
  // Example for audio at density 2, height 1600, insets 50 top and 40 bottom: controlsBottom = 40
  // + 400 = 440, contentTop = 50 + 120 = 170, availableHeight = 990, contentCenterY = 297 + 170 =
  // 467.
  val controlHeight = Math.round((if (Global.overlayMode == 2) 300 else 200) * density).toInt()
  val controlsBottom = bottomInset + controlHeight
  val avatarHeight = Math.round(130 * density).toInt()
  val contentTop = topInset + Math.round(60 * density).toInt()
  // Clamped at 0 so a short screen cannot push the anchor above contentTop.
  val availableHeight = Math.max(0, screenHeight - controlsBottom - contentTop)
  // Vertical anchor of the profile: fixed screen fractions for video, 30% into the free space for audio.
  val contentCenterY = if (Global.overlayMode == 2) {
    if (Global.overlayStatus == "accepted") {
      Math.round(screenHeight / 2.0).toInt()
    } else {
      Math.round(screenHeight * 0.29).toInt()
    }
  } else {
    Math.round(availableHeight * 0.3).toInt() + contentTop
  }

  val minTop = topInset + Math.round(72 * density).toInt()
  // Continuing the example, avatarTop = 467 - 130 = 337. This is above minTop = 50 + 144 = 194, so
  // it is kept.
  var avatarTop = contentCenterY - Math.round(avatarHeight / 2.0).toInt()
  if (avatarTop <= minTop) {
    avatarTop = minTop
  }

  // The profile must sit in a FrameLayout. Any other parent makes this cast throw.
  val params = profile.getLayoutParams() as FrameLayout.LayoutParams
  params.gravity = android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
  params.topMargin = Math.round(avatarTop).toInt()
  profile.setLayoutParams(params)
}

fun shouldStartPreAnswerPreview(): Boolean {
  return (
    !isGroupOverlay() &&
    Global.overlayMode == 2 &&
    Global.overlayStatus == "ringing" &&
    !Global.overlayIsCaller &&
    Global.cameraEnabled
  )
}

/**
 * A negative generation bypasses every check. Without a room, the caller owns the operation only
 * while no room is set. Otherwise both the room instance and its generation must still match.
 */
fun ownsOverlayOperation(generation: Int, room: Room?, roomGeneration: Int): Boolean {
  if (generation < 0) {
    return true
  }
  if (!isCurrentCall(generation)) {
    return false
  }
  if (room == null) {
    return Global.room == null
  }
  return Global.room == room && Global.roomGeneration == roomGeneration
}

/**
 * With the default generation of -1 the ownership check always passes and the preview is torn down
 * unconditionally.
 */
fun stopPreAnswerPreview(generation: Int = -1, room: Room? = null, roomGeneration: Int = -1) {
  if (!ownsOverlayOperation(generation, room, roomGeneration)) {
    return
  }
  val provider = Global.preAnswerPreviewProvider
  val view = Global.preAnswerPreviewView
  val container = Global.preAnswerPreviewContainerView
  // Globals are cleared synchronously, before the UI-thread task runs, so a preview started
  // meanwhile can store its own view without being wiped here.
  Global.preAnswerPreviewView = null
  Global.preAnswerPreviewContainerView = null
  Global.preAnswerPreviewProvider = null
  Global.preAnswerPreviewStarting = false
  runOnUiThread(fun() {
    // Unbinds only if no newer preview has been stored since the globals were cleared, so a
    // preview started in between keeps its camera bindings.
    if ((Global.preAnswerPreviewView == null || Global.preAnswerPreviewView == view) && provider != null) {
      try {
        provider.unbindAll()
      } catch (e: Throwable) {
        Log.d(LOG_TAG, "pre_answer_preview_unbind_failed " + errorMessage(e))
      }
    }
    // When a container was captured, removing it detaches the view inside it. The bare view is
    // removed only when there was no container.
    if (container != null) {
      val parent = container.getParent()
      if (parent != null) {
        (parent as ViewGroup).removeView(container)
      }
    } else if (view != null) {
      val parent = view.getParent()
      if (parent != null) {
        (parent as ViewGroup).removeView(view)
      }
    }
  })
}
