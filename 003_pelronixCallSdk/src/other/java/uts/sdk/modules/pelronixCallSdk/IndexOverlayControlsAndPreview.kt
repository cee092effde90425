/*
 * Builds the native call overlay's controls, profile block and pre-answer camera preview, and
 * keeps them in step with call state shared through Global. applyOverlayOptions copies incoming
 * options into Global, and the text and visibility helpers derive their results from those fields.
 * The builders store references to the views they create back into Global, so
 * refreshNativeCallControls and refreshCallProfileAvatar can update those views in place later.
 * Each tap emits a status string together with the call id captured when the view was built. The
 * preview path fetches the CameraX provider asynchronously and inserts a PreviewView into the
 * overlay layer; stopPreAnswerPreview clears the Global references at once and detaches the views
 * later on the UI thread.
 */
package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.livekit.android.room.Room

// Native call overlay helpers: the top icon button, the call controls and the
// profile block, refreshing the control states, applying overlay options, and
// managing the pre-answer camera preview.

private val LOG_TAG = "[pelronix.livekit]"

/**
 * Returns a transparent, tappable frame with no layout params of its own, so the caller decides
 * its size and position.
 */
fun createTopIconButton(
	activity: Activity,
	iconName: String,
	status: String,
	density: Float
): FrameLayout {
	val button = FrameLayout(activity)
	button.setBackgroundColor(Color.TRANSPARENT)
	// A null bitmap sends the code to the drawn fallback below.
	val iconBitmap = readCallIconBitmap(activity, iconName)
	if (iconBitmap != null) {
		val iconView = ImageView(activity)
		iconView.setImageBitmap(iconBitmap)
		iconView.scaleType = ImageView.ScaleType.FIT_CENTER
		val size = 24
		// The icon is a 24dp square; at density 2.75, 24 * 2.75 rounds to a 66px square centred in
		// the frame.
		val params = FrameLayout.LayoutParams(Math.round(size * density).toInt(), Math.round(size * density).toInt())
		params.gravity = Gravity.CENTER
		button.addView(iconView, params)
	} else {
		// No icon image: draw two overlapping window outlines instead
		val windowWidth = Math.round(14 * density).toInt()
		val windowHeight = Math.round(10 * density).toInt()
		// The two outlines are offset 3dp in opposite diagonal directions, and the second one is
		// added later, so the FrameLayout draws it on top of the first.
		val small = createSmallWindowOutline(activity, density, 190)
		small.translationX = Math.round(3 * density).toFloat()
		small.translationY = Math.round(-3 * density).toFloat()
		val smallParams = FrameLayout.LayoutParams(windowWidth, windowHeight)
		smallParams.gravity = Gravity.CENTER
		button.addView(small, smallParams)
		val big = createSmallWindowOutline(activity, density, 255)
		big.translationX = Math.round(-3 * density).toFloat()
		big.translationY = Math.round(3 * density).toFloat()
		val bigParams = FrameLayout.LayoutParams(windowWidth, windowHeight)
		bigParams.gravity = Gravity.CENTER
		button.addView(big, bigParams)
	}
	button.isClickable = true
	button.isFocusable = true
	// The call id is captured now, so a tap made after another call's options are applied still
	// reports the call this button was built for.
	val eventCallId = Global.overlayCallId
	button.setOnClickListener {
		emitNativeUiEvent(status, eventCallId)
	}
	return button
}

/**
 * Builds a vertical item with a circular icon above a single-line label. The item, the icon and
 * the label all emit the same event, because a clickable child takes the tap instead of passing it
 * to the item.
 */
fun createNativeCallControl(
	activity: Activity,
	label: String,
	iconName: String,
	status: String,
	danger: Boolean,
	density: Float
): LinearLayout {
	val item = LinearLayout(activity)
	item.orientation = LinearLayout.VERTICAL
	item.gravity = Gravity.CENTER
	item.isClickable = true
	item.isFocusable = true
	val eventCallId = Global.overlayCallId
	item.setOnClickListener {
		emitNativeUiEvent(status, eventCallId)
	}
	// The icon is a 67dp square; at density 3 this is 201px.
	val buttonSize = Math.round(67 * density).toInt()
	val button = ImageView(activity)
	button.scaleType = ImageView.ScaleType.FIT_CENTER
	// If setCallIcon reports failure, a plain circle is used instead: red when danger is set,
	// otherwise a faint translucent white.
	if (!setCallIcon(activity, button, iconName)) {
		button.setBackground(createCircleDrawable(
			if (danger) Color.rgb(239, 77, 77) else Color.argb(42, 255, 255, 255)
		))
	}
	button.isClickable = true
	// The icon and the label are clickable but not focusable, so keyboard focus only lands on the
	// whole item.
	button.isFocusable = false
	button.setOnClickListener {
		emitNativeUiEvent(status, eventCallId)
	}
	val buttonParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
	item.addView(button, buttonParams)
	val text = TextView(activity)
	text.text = label
	text.setTextColor(Color.WHITE)
	text.textSize = 12.0f
	text.gravity = Gravity.CENTER
	text.setSingleLine(true)
	text.isClickable = true
	text.isFocusable = false
	text.setOnClickListener {
		emitNativeUiEvent(status, eventCallId)
	}
	val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	textParams.topMargin = Math.round(6 * density).toInt()
	item.addView(text, textParams)
	// References are stored by status string so refreshNativeCallControls can update these views
	// later. Building a second control with the same status overwrites the stored reference, and
	// then only the newest one is refreshed.
	if (status == "native_ui_toggle_camera") {
		Global.cameraIconView = button
		Global.cameraLabelView = text
	}
	if (status == "native_ui_toggle_microphone") {
		Global.microphoneIconView = button
		Global.microphoneLabelView = text
	}
	if (status == "native_ui_toggle_speaker") {
		Global.speakerIconView = button
		Global.speakerLabelView = text
	}
	if (status == "native_ui_hangup") {
		Global.hangupLabelView = text
	}
	return item
}

/**
 * Runs on the UI thread and does nothing if there is no uni activity. Icons follow the enable
 * flags in Global, labels are re-read through localizedText, and any view that was never built (a
 * null reference) is skipped.
 */
fun refreshNativeCallControls() {
	runOnUiThread {
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			return@runOnUiThread
		}
		val cameraIcon = Global.cameraIconView
		val cameraLabel = Global.cameraLabelView
		if (cameraIcon != null) {
			setCallIcon(activity, cameraIcon, if (Global.cameraEnabled) "chat_video_camera_open.png" else "chat_video_camera_close.png")
		}
		if (cameraLabel != null) {
			cameraLabel.text = localizedText("camera")
		}
		val microphoneIcon = Global.microphoneIconView
		val microphoneLabel = Global.microphoneLabelView
		if (microphoneIcon != null) {
			setCallIcon(activity, microphoneIcon, if (Global.microphoneEnabled) "icon_video_chat_mic_open.png" else "icon_video_chat_mic_close.png")
		}
		if (microphoneLabel != null) {
			microphoneLabel.text = localizedText("microphone")
		}
		val speakerIcon = Global.speakerIconView
		val speakerLabel = Global.speakerLabelView
		if (speakerIcon != null) {
			setCallIcon(activity, speakerIcon, if (Global.speakerEnabled) "icon_video_chat_speaker_open.png" else "icon_video_chat_speaker_close.png")
		}
		if (speakerLabel != null) {
			speakerLabel.text = localizedText("speaker")
		}
		val hangupLabel = Global.hangupLabelView
		if (hangupLabel != null) {
			hangupLabel.text = localizedText("hangup")
		}
	}
}

/**
 * Only null falls back; an empty string is returned as it is.
 */
fun optionalOverlayText(value: String?, fallback: String): String {
	return value ?: fallback
}

fun applyOverlayOptions(options: XmLiveKitCallOverlayOptions) {
	// The old id is compared before it is overwritten. A new call resets the main-pane choice and
	// goes back to the front camera, while a repeat update for the same call keeps them.
	val isNewCall = Global.overlayCallId != options.callId
	if (isNewCall) {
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
	// A null canInvite, cameraEnabled or speakerEnabled counts as false, while a null
	// microphoneEnabled counts as on; only an explicit false turns the microphone off.
	Global.overlayCanInvite = (options.canInvite == true)
	Global.overlayIsCaller = options.isCaller
	Global.overlayStatus = options.status
	Global.overlayPeerName = options.peerName
	Global.overlayPeerAvatar = optionalOverlayText(options.peerAvatar, "")
	Global.overlayDurationText = optionalOverlayText(options.durationText, "")
	Global.cameraEnabled = (options.cameraEnabled == true)
	Global.microphoneEnabled = (options.microphoneEnabled != false)
	Global.speakerEnabled = (options.speakerEnabled == true)
}

/**
 * The order of checks matters. For ringing, a group caller gets "group_calling"; a group callee in
 * mode 2 gets "ringing_video"; a single-call caller gets "calling"; a single-call callee in mode 1
 * gets "incoming_audio". Any status not matched falls through to "waiting".
 */
fun overlayStatusText(): String {
	if (Global.overlayStatus == "ringing") {
		val videoMode = numberEquals(Global.overlayMode, 2)
		if (isGroupOverlay() && Global.overlayIsCaller) {
			return localizedText("group_calling")
		}
		if (isGroupOverlay()) {
			return if (videoMode) localizedText("ringing_video") else localizedText("ringing_audio")
		}
		if (Global.overlayIsCaller) {
			return localizedText("calling")
		}
		return if (videoMode) localizedText("incoming_video") else localizedText("incoming_audio")
	}
	if (Global.overlayStatus == "connecting") {
		return localizedText("connecting")
	}
	if (Global.overlayStatus == "reconnecting") {
		return localizedText("reconnecting")
	}
	if (Global.overlayStatus == "accepted") {
		// An accepted call with no duration text yet shows "00:00".
		return if (Global.overlayDurationText != "") Global.overlayDurationText else "00:00"
	}
	if (Global.overlayStatus == "failed") {
		return localizedText("failed")
	}
	if (Global.overlayStatus == "busy") {
		return localizedText("busy")
	}
	return localizedText("waiting")
}

fun overlayMediaTitle(): String {
	return if (numberEquals(Global.overlayMode, 2)) localizedText("video_title") else localizedText("audio_title")
}

/**
 * The group name replaces the media title only for group scope and only when it is non-empty.
 */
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
	return isGroupOverlay() && Global.overlayStatus == "ringing" && !Global.overlayIsCaller
}

/**
 * Saves the avatar view and the source it was built from, so refreshCallProfileAvatar can tell
 * when the peer avatar has changed.
 */
fun createCallProfile(activity: Activity, density: Float): LinearLayout {
	val wrap = LinearLayout(activity)
	wrap.orientation = LinearLayout.VERTICAL
	wrap.gravity = Gravity.CENTER
	val avatarView = createCallAvatarView(activity, density)
	val avatarSize = Math.round(86 * density).toInt()
	val avatarParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
	wrap.addView(avatarView, avatarParams)
	Global.profileAvatarView = avatarView
	Global.profileAvatarSource = Global.overlayPeerAvatar
	val name = TextView(activity)
	name.text = if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call")
	name.setTextColor(Color.WHITE)
	name.textSize = 24.0f
	name.gravity = Gravity.CENTER
	name.setSingleLine(true)
	val nameParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	nameParams.topMargin = Math.round(14 * density).toInt()
	wrap.addView(name, nameParams)
	Global.peerNameView = name
	Global.profileWrapView = wrap
	return wrap
}

/**
 * Does nothing while the avatar source has not changed. Otherwise it swaps in a new avatar at
 * index 0, which keeps it above the name view.
 */
fun refreshCallProfileAvatar(activity: Activity, profile: LinearLayout, density: Float) {
	if (Global.profileAvatarSource == Global.overlayPeerAvatar) {
		return
	}
	val oldAvatarView = Global.profileAvatarView
	if (oldAvatarView != null) {
		profile.removeView(oldAvatarView)
	}
	val avatarView = createCallAvatarView(activity, density)
	val avatarSize = Math.round(86 * density).toInt()
	val avatarParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
	profile.addView(avatarView, 0, avatarParams)
	Global.profileAvatarView = avatarView
	Global.profileAvatarSource = Global.overlayPeerAvatar
}

/**
 * Always hidden for groups. A single call hides the profile only once it is accepted, in mode 2,
 * and a remote video track exists.
 */
fun shouldShowCallProfile(accepted: Boolean): Boolean {
	if (isGroupOverlay()) {
		return false
	}
	return !accepted || !numberEquals(Global.overlayMode, 2) || Global.remoteVideoTrack == null
}

/**
 * Sets the top margin for a single call. For example, with density 3, height 2400, a 90px status
 * bar, a 60px navigation bar and mode 1: contentTop is 270 and the bottom limit is 1740. The
 * centre is then 270 + 441 = 711, the top is 711 - 195 = 516, and this is above the 306px minimum,
 * so 516 is used.
 */
fun positionCallProfile(activity: Activity, profile: LinearLayout) {
	if (isGroupOverlay()) {
		return
	}
	val density = activity.getResources().displayMetrics.density
	val screenHeight = activity.getResources().displayMetrics.heightPixels
	val statusBarInset = systemBarInsetTop(activity)
	val navigationBarInset = systemBarInsetBottom(activity)
	val actionsAreaHeight = Math.round((if (numberEquals(Global.overlayMode, 2)) 300 else 200) * density).toInt() + navigationBarInset
	val contentTop = Math.round(60 * density).toInt() + statusBarInset
	val contentBottom = screenHeight - actionsAreaHeight
	val availableHeight = Math.max(0, contentBottom - contentTop)
	val profileHeight = Math.round(130 * density).toInt()
	var profileCenterY = 0
	if (numberEquals(Global.overlayMode, 2)) {
		if (Global.overlayStatus == "accepted") {
			profileCenterY = Math.round(screenHeight / 2.0).toInt()
		} else {
			// In mode 2 before acceptance the centre sits at 29% of the screen height; at height
			// 2400 this is 696, which gives a top of 501 with density 3.
			profileCenterY = Math.round(screenHeight * 0.29).toInt()
		}
	} else {
		profileCenterY = contentTop + Math.round(availableHeight * 0.30).toInt()
	}
	val minimumTop = Math.round(72 * density).toInt() + statusBarInset
	val calculatedTop = profileCenterY - Math.round(profileHeight / 2.0).toInt()
	val topMargin = if (calculatedTop > minimumTop) calculatedTop else minimumTop
	// The profile must already be attached to a FrameLayout, since its layout params are cast to
	// FrameLayout.LayoutParams.
	val params = profile.layoutParams as FrameLayout.LayoutParams
	params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
	params.topMargin = Math.round(topMargin).toInt()
	profile.layoutParams = params
}

/**
 * True only for an incoming single call in mode 2 that is still ringing, on the callee side, with
 * the camera enabled.
 */
fun shouldStartPreAnswerPreview(): Boolean {
	return !isGroupOverlay() && numberEquals(Global.overlayMode, 2) && Global.overlayStatus == "ringing" && !Global.overlayIsCaller && Global.cameraEnabled
}

// A negative generation means the caller is not tied to a particular call
fun ownsOverlayOperation(generation: Int, room: Room?, roomGeneration: Int): Boolean {
	if (generation < 0) {
		return true
	}
	// A non-negative generation must first pass isCurrentCall. Then, if no room is given, Global
	// must have no room either; if a room is given, both the room instance and its generation must
	// match Global.
	if (!isCurrentCall(generation)) {
		return false
	}
	if (room == null) {
		return Global.room == null
	}
	return Global.room == room && Global.roomGeneration == roomGeneration
}

/**
 * With the default -1 arguments the ownership check always passes.
 */
fun stopPreAnswerPreview(
	generation: Int = -1,
	room: Room? = null,
	roomGeneration: Int = -1
) {
	if (!ownsOverlayOperation(generation, room, roomGeneration)) {
		return
	}
	val provider = Global.preAnswerPreviewProvider
	val view = Global.preAnswerPreviewView
	val container = Global.preAnswerPreviewContainerView
	// The Global fields are cleared right away, before the UI work runs. A start made just after
	// this therefore is not blocked, and its new preview is then seen as a replacement by the
	// block below.
	Global.preAnswerPreviewView = null
	Global.preAnswerPreviewContainerView = null
	Global.preAnswerPreviewProvider = null
	Global.preAnswerPreviewStarting = false
	runOnUiThread {
		// A newer preview may share the camera provider; leave its binding alone
		val hasReplacementPreview = Global.preAnswerPreviewView != null && Global.preAnswerPreviewView != view
		if (!hasReplacementPreview && provider != null) {
			try {
				provider.unbindAll()
			} catch (error: Throwable) {
				Log.d(LOG_TAG, "pre_answer_preview_unbind_failed " + errorMessage(error))
			}
		}
		// Removing the container also removes the preview view inside it. The view is removed on
		// its own only when no container was recorded.
		if (container != null) {
			val parent: ViewParent? = container.parent
			if (parent != null) {
				val parentView: ViewGroup? = parent as ViewGroup?
				if (parentView != null) {
					parentView.removeView(container as View)
				}
			}
		} else if (view != null) {
			val parent: ViewParent? = view.parent
			if (parent != null) {
				val parentView: ViewGroup? = parent as ViewGroup?
				if (parentView != null) {
					parentView.removeView(view as View)
				}
			}
		}
	}
}

/**
 * Returns silently if a preview already exists or is starting. It also returns without asking when
 * camera permission is not yet granted, so ensureCameraPermission is reached only after permission
 * was already given.
 */
fun startPreAnswerPreview(activity: Activity, layer: FrameLayout) {
	if (Global.preAnswerPreviewView != null || Global.preAnswerPreviewStarting) {
		return
	}
	val hasPermission = ActivityCompat.checkSelfPermission(activity as Context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
	if (!hasPermission) {
		return
	}
	// The starting flag is set before any async work, and each exit below clears it again or hands
	// over to stopPreAnswerPreview.
	Global.preAnswerPreviewStarting = true
	ensureCameraPermission { authorized: Boolean ->
		if (!authorized || !shouldStartPreAnswerPreview() || Global.overlayLayer !== layer) {
			Global.preAnswerPreviewStarting = false
			return@ensureCameraPermission
		}
		val providerFuture = ProcessCameraProvider.getInstance(activity as Context)
		// The listener runs on the main executor, so the view insertion below happens on the main
		// thread.
		providerFuture.addListener({
			val provider: ProcessCameraProvider = try {
				providerFuture.get()
			} catch (error: Throwable) {
				Global.preAnswerPreviewStarting = false
				Log.d(LOG_TAG, "pre_answer_preview_provider_failed " + errorMessage(error))
				return@addListener
			}
			// The provider may arrive after the call has been answered or the overlay rebuilt, so
			// the conditions are checked a third time.
			if (!shouldStartPreAnswerPreview() || Global.overlayLayer !== layer) {
				Global.preAnswerPreviewStarting = false
				return@addListener
			}
			try {
				val previewView = PreviewView(activity)
				previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
				previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
				val container = FrameLayout(activity)
				container.setBackgroundColor(Color.BLACK)
				container.addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
				// Place the preview beneath the local video view, or just above the remote one
				var indexLayer = 0
				// If the local video view is at index 2, the container takes index 2 and pushes
				// the local view up to index 3. If only the remote view is present, at index 1,
				// the container goes to index 2. If neither is present, the container goes to the
				// bottom at index 0.
				if (Global.localVideoView != null && layer.indexOfChild(Global.localVideoView!!) >= 0) {
					indexLayer = layer.indexOfChild(Global.localVideoView!!)
				} else if (Global.remoteVideoView != null && layer.indexOfChild(Global.remoteVideoView!!) >= 0) {
					indexLayer = layer.indexOfChild(Global.remoteVideoView!!) + 1
				}
				layer.addView(container, indexLayer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
				// Global is set before binding starts, so a stop that arrives during binding can
				// find the views and remove them.
				Global.preAnswerPreviewProvider = provider
				Global.preAnswerPreviewView = previewView
				Global.preAnswerPreviewContainerView = container
				Global.preAnswerPreviewStarting = false
				// preferFrontCamera was reset to true by applyOverlayOptions when a new call
				// began.
				bindCameraPreview(provider, previewView, activity as Context, Global.preferFrontCamera).then(fun() {
					// After binding, the current preview is stopped if no longer wanted. A preview
					// stopped while binding releases the camera it just bound, unless a newer
					// preview holds it.
					if (Global.preAnswerPreviewView == previewView && !shouldStartPreAnswerPreview()) {
						stopPreAnswerPreview()
					} else if (Global.preAnswerPreviewView == null) {
						provider.unbindAll()
					}
				}).`catch`(fun(_: Any?) {
					// On a bind failure, only the preview that is still current is stopped; a
					// preview that has already been replaced is left to its own lifecycle.
					if (Global.preAnswerPreviewView == previewView) {
						stopPreAnswerPreview()
					}
				})
			} catch (error: Throwable) {
				// If the failure happened before the Global fields were set, this finds no
				// provider or views and only clears the starting flag.
				stopPreAnswerPreview()
				Log.d(LOG_TAG, "pre_answer_preview_start_failed " + errorMessage(error))
			}
		}, ContextCompat.getMainExecutor(activity as Context))
	}
}
