/*
 * Builds or reuses a full-screen call overlay on the activity's content view and records each of
 * its child views in Global, so that refreshCallOverlayUi and rebuildGroupGrid can update them
 * later. The layout depends on isGroupOverlay() and Global.overlayMode. Only a non-group overlay
 * with overlayMode 2 and a room gets a main renderer and a picture-in-picture renderer. The three
 * track helpers return a VideoTrack only from an unmuted publication whose source is camera, or
 * whose source is unknown and whose kind is video.
 */
package uts.sdk.modules.pelronixCallSdk

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlin.Pair
import livekit.org.webrtc.RendererCommon

/**
 * Returns false only when there is no activity, and then nothing is built and Global is left as it
 * was. Otherwise it returns true after showing a layer, either the reused one or a new one.
 */
fun ensureVideoLayer(room: Room?): Boolean {
	// Unless the overlay is suppressed, the minimized layer is released first, so the minimized
	// view and the full overlay are not shown together.
	if (!Global.overlaySuppressed) {
		releaseMinimizedVideoLayerNow()
	}
	// Reuse the existing layer when it already fits the current call
	if (Global.videoLayer != null && (room == null || isGroupOverlay() || ((Global.mainRenderer != null) && (Global.pipRenderer != null)))) {
		Global.videoLayer?.visibility = View.VISIBLE
		// Elevation and translationZ of 10000 keep the layer drawn above its sibling views in the
		// content view.
		Global.videoLayer?.elevation = 10000f
		Global.videoLayer?.translationZ = 10000f
		Global.videoLayer?.bringToFront()
		if (isGroupOverlay()) {
			rebuildGroupGrid(room)
		}
		refreshCallOverlayUi()
		// video_layer_ready is emitted at most once while this flag stays true; both the reuse
		// path and the build path check it.
		if (!Global.videoLayerReadyEmitted) {
			Global.videoLayerReadyEmitted = true
			emitEvent("video_layer_ready")
		}
		return true
	}

	// Any layer that reaches this point always has a room, because the reuse test above returns
	// when room is null. The old layer is detached so the rebuilt one replaces it.
	if ((Global.videoLayer != null) && (room != null)) {
		val oldParent = Global.videoLayer?.parent
		if (oldParent != null) {
			(oldParent as ViewGroup).removeView(Global.videoLayer)
		}
		Global.videoLayer = null
	}

	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		return false
	}
	val density = activity.getResources().getDisplayMetrics().density
	val insetTop = systemBarInsetTop(activity)
	val insetBottom = systemBarInsetBottom(activity)
	// Sizes are given in dp and converted to pixels. At density 2.75, the 100x200 dp
	// picture-in-picture box is 275x550 px, and its top margin is insetTop + 165 px.
	val pipWidth = (Math.round(100f * density)).toInt()
	val pipHeight = (Math.round(200f * density)).toInt()
	val pipMarginTop = insetTop + (Math.round(60f * density)).toInt()
	val pipMarginRight = (Math.round(10f * density)).toInt()
	val pipGravity = Gravity.TOP or Gravity.RIGHT

	val content = activity.findViewById<View>(android.R.id.content) as ViewGroup

	val layer = FrameLayout(activity)
	// A clickable layer takes the touches itself, so taps do not fall through to the page beneath
	// it.
	layer.setClickable(true)
	layer.setFocusable(false)
	layer.setElevation(10000f)
	layer.setTranslationZ(10000f)
	// Non-group with mode 2 gets a gradient, other non-group calls get a flat dark colour, and a
	// group overlay gets black.
	if (!isGroupOverlay() && numberEquals(Global.overlayMode, 2)) {
		layer.background = createVerticalGradientDrawable(Color.rgb(27, 41, 64), Color.rgb(16, 26, 43))
	} else if (!isGroupOverlay()) {
		layer.setBackgroundColor(Color.rgb(16, 26, 43))
	} else {
		layer.setBackgroundColor(Color.BLACK)
	}

	var nextMainRenderer: TextureViewRenderer? = null
	var nextPipRenderer: TextureViewRenderer? = null
	var nextPipContainer: FrameLayout? = null
	// Renderers are created only with a room, mode 2 and a non-group overlay. Each one is passed
	// to room.initVideoRenderer before it is added to the layer.
	if ((room != null) && numberEquals(Global.overlayMode, 2) && !isGroupOverlay()) {
		val mainView = TextureViewRenderer(activity)
		nextMainRenderer = mainView
		room.initVideoRenderer(mainView)
		mainView.setMirror(false)
		mainView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		mainView.setClickable(false)
		mainView.setFocusable(false)

		val pipView = TextureViewRenderer(activity)
		nextPipRenderer = pipView
		room.initVideoRenderer(pipView)
		// The picture-in-picture view is mirrored while the main view is not.
		pipView.setMirror(true)
		pipView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		// Clickability is fixed from the status at build time. The listener checks the status
		// again on each tap, because the status can change after the view is built.
		pipView.setClickable(Global.overlayStatus == "accepted")
		pipView.setFocusable(false)
		// The renderer and its white frame both start GONE. Nothing in this function makes them
		// visible.
		pipView.setVisibility(View.GONE)
		val pipBorder = (Math.round(2f * density)).toInt()
		pipView.setOnClickListener{ _view ->
			if (Global.overlayStatus != "accepted") {
				return@setOnClickListener
			}
			val eventCallId = Global.overlayCallId
			emitNativeUiEvent("native_ui_swap_video", eventCallId)
		}

		val mainLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		mainLp.setMargins(0, 0, 0, 0)
		layer.addView(mainView, mainLp)

		val pipLp = FrameLayout.LayoutParams(pipWidth, pipHeight)
		pipLp.gravity = pipGravity
		pipLp.setMargins(0, pipMarginTop, pipMarginRight, 0)
		val pipFrame = FrameLayout(activity)
		pipFrame.setBackgroundColor(Color.WHITE)
		pipFrame.setVisibility(View.GONE)
		val pipFrameLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		// The renderer is inset by 2 dp inside the white frame, which leaves a 2 dp white border
		// around it.
		pipFrameLp.setMargins(pipBorder, pipBorder, pipBorder, pipBorder)
		pipFrame.addView(pipView, pipFrameLp)
		layer.addView(pipFrame, pipLp)
		nextPipContainer = pipFrame
	}

	if (!isGroupOverlay() && numberEquals(Global.overlayMode, 2)) {
		val topShade = View(activity)
		topShade.setBackground(createVerticalGradientDrawable(Color.argb(102, 0, 0, 0), Color.argb(0, 0, 0, 0)))
		// The shade covers the status bar inset plus 60 dp, the same offset as the
		// picture-in-picture top margin.
		val shadeLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (insetTop + (Math.round(60f * density)).toInt()))
		shadeLp.gravity = Gravity.TOP
		layer.addView(topShade, shadeLp)
	}

	var nextGroupGrid: LinearLayout? = null
	if (isGroupOverlay()) {
		nextGroupGrid = LinearLayout(activity)
		nextGroupGrid!!.setOrientation(LinearLayout.VERTICAL)
		val gridLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		// The grid leaves 60 dp below the inset for the header and 236 dp above the bottom inset.
		// That 236 dp matches the height of the group controls area.
		gridLp.setMargins(0, insetTop + (Math.round(60f * density)).toInt(), 0, insetBottom + (Math.round(236f * density)).toInt())
		layer.addView(nextGroupGrid, gridLp)
		// The grid is stored in Global here, before rebuildGroupGrid runs, and is assigned again
		// with the other views at the end.
		Global.groupGridView = nextGroupGrid
		rebuildGroupGrid(room)
	}

	var nextGroupIncomingView: LinearLayout? = null
	if (isGroupOverlay()) {
		nextGroupIncomingView = LinearLayout(activity)
		nextGroupIncomingView!!.setOrientation(LinearLayout.VERTICAL)
		nextGroupIncomingView!!.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
		nextGroupIncomingView!!.setVisibility(if (isGroupIncomingOverlay()) View.VISIBLE else View.GONE)
		val widthPx = activity.getResources().getDisplayMetrics().widthPixels
		val heightPx = activity.getResources().getDisplayMetrics().heightPixels
		// A square screen counts as portrait. Portrait uses top and bottom margins of 54 and 160
		// dp, and landscape uses 12 and 112 dp.
		val isPortrait = heightPx >= widthPx
		val gridLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		gridLp.leftMargin = (Math.round(24f * density)).toInt()
		gridLp.rightMargin = (Math.round(24f * density)).toInt()
		gridLp.topMargin = insetTop + (Math.round((if (isPortrait) 54f else 12f) * density)).toInt()
		gridLp.bottomMargin = insetBottom + (Math.round((if (isPortrait) 160f else 112f) * density)).toInt()
		layer.addView(nextGroupIncomingView!!, gridLp)
		Global.groupIncomingView = nextGroupIncomingView
		rebuildGroupIncomingView()
	}

	val header = TextView(activity)
	header.setText(overlayHeaderTitle())
	header.setTextColor(Color.WHITE)
	header.setTextSize(17f)
	// Typeface.create with a numeric weight exists only from API 28. Older devices fall back to
	// the medium sans-serif family.
	if (Build.VERSION.SDK_INT >= 28) {
		header.setTypeface(Typeface.create(Typeface.DEFAULT, 600, false))
	} else {
	header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
	}
	header.setGravity(Gravity.CENTER)
	header.setSingleLine(true)
	val headerLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Math.round(26f * density)).toInt())
	headerLp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	headerLp.leftMargin = (Math.round(56f * density)).toInt()
	headerLp.rightMargin = (Math.round(56f * density)).toInt()
	headerLp.topMargin = insetTop + (Math.round(6f * density)).toInt()
	layer.addView(header, headerLp)

	val duration = TextView(activity)
	duration.setText(overlayStatusText())
	duration.setTextColor(Color.rgb(182, 186, 195))
	duration.setTextSize(14f)
	duration.setGravity(Gravity.CENTER)
	duration.setBackgroundColor(Color.argb(0, 0, 0, 0))
	val durationLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Math.round(24f * density)).toInt())
	durationLp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	durationLp.leftMargin = (Math.round(56f * density)).toInt()
	durationLp.rightMargin = (Math.round(56f * density)).toInt()
	durationLp.topMargin = insetTop + (Math.round(32f * density)).toInt()
	layer.addView(duration, durationLp)

	// Global.statusTextView is set to this null value at the end.
	val status: TextView? = null

	val profile = createCallProfile(activity, density)
	val profileLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Math.round(130f * density)).toInt())
	profileLp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	profileLp.topMargin = insetTop + (Math.round(72f * density)).toInt()
	layer.addView(profile, profileLp)
	// positionCallProfile runs after the profile has been added with its layout params.
	positionCallProfile(activity, profile)

	val minimizeButton = createTopIconButton(activity, "icon_video_chat_small.png", "native_ui_minimize", density)
	val minimizeSize = (Math.round(48f * density)).toInt()
	val minimizeLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams(minimizeSize, minimizeSize))
	minimizeLp.gravity = Gravity.TOP or Gravity.LEFT
	minimizeLp.leftMargin = (Math.round(8f * density)).toInt()
	minimizeLp.topMargin = insetTop + (Math.round(6f * density)).toInt()
	layer.addView(minimizeButton, minimizeLp)

	var nextInviteButton: TextView? = null
	if (isGroupOverlay()) {
		nextInviteButton = TextView(activity)
		nextInviteButton!!.setText("＋")
		nextInviteButton!!.setTextColor(Color.WHITE)
		nextInviteButton!!.setTextSize(32f)
		nextInviteButton!!.setGravity(Gravity.CENTER)
		nextInviteButton!!.setVisibility(View.GONE)
		nextInviteButton!!.setOnClickListener{ _view ->
			val eventCallId = Global.overlayCallId
			emitNativeUiEvent("native_ui_invite", eventCallId)
		}
		val inviteLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams((Math.round(48f * density)).toInt(), (Math.round(48f * density)).toInt()))
		inviteLp.gravity = Gravity.TOP or Gravity.RIGHT
		inviteLp.rightMargin = (Math.round(8f * density)).toInt()
		inviteLp.topMargin = insetTop + (Math.round(6f * density)).toInt()
		layer.addView(nextInviteButton!!, inviteLp)
		Global.inviteButtonView = nextInviteButton
	}

	val controlsWrap = FrameLayout(activity)
	controlsWrap.setClickable(false)
	controlsWrap.setFocusable(false)
	// The bottom gradient mirrors the top shade. Other overlays get a translucent fill in mode 2,
	// and no fill in any other mode.
	if (!isGroupOverlay() && numberEquals(Global.overlayMode, 2)) {
		controlsWrap.background = createVerticalGradientDrawable(Color.argb(0, 0, 0, 0), Color.argb(102, 0, 0, 0))
	} else {
		controlsWrap.setBackgroundColor((if (numberEquals(Global.overlayMode, 2)) Color.argb(64, 0, 0, 0) else Color.argb(0, 0, 0, 0)))
	}
	// The height is 236 dp plus the bottom inset for a group overlay, 300 dp plus the inset in
	// mode 2, and 200 dp plus the inset otherwise.
	val controlsLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (if (isGroupOverlay()) (Math.round(236f * density)).toInt() + insetBottom else ((if (numberEquals(Global.overlayMode, 2)) (Math.round(300f * density)).toInt() else (Math.round(200f * density)).toInt()) + insetBottom)))
	controlsLp.gravity = Gravity.BOTTOM
	layer.addView(controlsWrap, controlsLp)

	val controlWidth = (Math.round(112f * density)).toInt()
	val controlHeight = (Math.round(98f * density)).toInt()
	val videoTools = LinearLayout(activity)
	videoTools.setOrientation(LinearLayout.HORIZONTAL)
	videoTools.setGravity(Gravity.CENTER)
	if (!isGroupOverlay()) {
		val videoToolsPadding = (Math.round(20f * density)).toInt()
		videoTools.setPadding(videoToolsPadding, 0, videoToolsPadding, 0)
	}
	// Two controls are built, flip camera and camera. A group overlay labels the second one with
	// the camera_on text.
	for (control in _uA<LinearLayout?>(createNativeCallControl(activity, localizedText("flip"), "chat_video_camera_flip.png", "native_ui_switch_camera", false, density), createNativeCallControl(activity, (if (isGroupOverlay()) localizedText("camera_on") else localizedText("camera")), "chat_video_camera_open.png", "native_ui_toggle_camera", false, density))) {
		// Group controls are a fixed 112x98 dp with 18 dp side margins. Otherwise each control
		// gets weight 1 in a zero-width slot, so both share the row equally.
		val lp = if (isGroupOverlay()) LinearLayout.LayoutParams(controlWidth, controlHeight) else LinearLayout.LayoutParams(0, Math.round(98f * density).toInt(), 1f)
		if (isGroupOverlay()) {
			lp.leftMargin = (Math.round(18f * density)).toInt()
			lp.rightMargin = (Math.round(18f * density)).toInt()
		}
		videoTools.addView(control, lp)
	}
	val videoToolsLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Math.round(98f * density)).toInt())
	// A group overlay anchors the row 132 dp above the bottom inset. Otherwise it sits 44 dp below
	// the top of controlsWrap.
	videoToolsLp.gravity = (if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP)
	if (isGroupOverlay()) {
		videoToolsLp.bottomMargin = (Math.round(132f * density)).toInt() + insetBottom
	} else {
	videoToolsLp.topMargin = (Math.round(44f * density)).toInt()
	}
	controlsWrap.addView(videoTools, videoToolsLp)

	// No children are added to this row here. It is only stored as Global.bottomControlsView.
	val bottomControls = LinearLayout(activity)
	bottomControls.setOrientation(LinearLayout.HORIZONTAL)
	bottomControls.setGravity(Gravity.CENTER)
	val bottomControlsLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (Math.round(108f * density)).toInt())
	bottomControlsLp.gravity = (if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP)
	if (isGroupOverlay()) {
		bottomControlsLp.bottomMargin = (Math.round(36f * density)).toInt() + insetBottom
	} else {
		// In mode 2 the row starts at 154 dp, which is 12 dp below the 44 dp plus 98 dp tool row.
		// In other modes both rows start at 44 dp.
		bottomControlsLp.topMargin = (Math.round((if (numberEquals(Global.overlayMode, 2)) 154f else 44f) * density)).toInt()
	}
	controlsWrap.addView(bottomControls, bottomControlsLp)

	// bringToFront moves the picture-in-picture frame to the last child, so it draws above the
	// shade, the texts and controlsWrap that were added after it.
	if (nextPipContainer != null) {
		(nextPipContainer as FrameLayout).bringToFront()
	}
	content.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	layer.bringToFront()
	// All Global view references are replaced together, including nulls for views this layout did
	// not build, before refreshCallOverlayUi reads them.
	Global.videoLayer = layer
	Global.mainRenderer = nextMainRenderer
	Global.pipRenderer = nextPipRenderer
	Global.pipContainerView = nextPipContainer
	Global.groupGridView = nextGroupGrid
	Global.groupIncomingView = nextGroupIncomingView
	Global.headerTitleView = header
	Global.durationTextView = duration
	Global.statusTextView = status
	Global.minimizeButtonView = minimizeButton
	Global.videoToolsView = videoTools
	Global.bottomControlsView = bottomControls
	refreshCallOverlayUi()
	if (!Global.videoLayerReadyEmitted) {
		Global.videoLayerReadyEmitted = true
		emitEvent("video_layer_ready")
	}
	return true
}

fun isCameraVideoPublication(publication: TrackPublication?): Boolean {
	if (publication == null) {
		return false
	}
	// A publication counts as camera video when its source is CAMERA, or when its source is
	// UNKNOWN and its kind is VIDEO. A null publication returns false.
	return ((publication.source === Track.Source.CAMERA) || ((publication.source === Track.Source.UNKNOWN) && (publication.kind === Track.Kind.VIDEO)))
}

fun readVideoTrackFromPublication(publication: TrackPublication?): VideoTrack? {
	if (publication == null) {
		return null
	}
	// A muted publication yields no track, even if a track object is attached.
	if (publication.muted) {
		return null
	}
	val track = publication.track
	if (track is VideoTrack) {
		return track
	}
	return null
}

/**
 * The publication must pass the camera check and be unmuted. The pair's own track is used first,
 * and if it is not a VideoTrack, the publication's track is tried instead.
 */
fun readVideoTrackFromPair(pair: Pair<TrackPublication, Track>?): VideoTrack? {
	if (pair == null) {
		return null
	}
	val publication = pair.first
	if (!isCameraVideoPublication(publication)) {
		return null
	}
	if (publication.muted) {
		return null
	}
	val pubTrack = pair.second
	if (pubTrack is VideoTrack) {
		return pubTrack
	}
	return readVideoTrackFromPublication(publication)
}
