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
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlin.Pair
import livekit.org.webrtc.RendererCommon

/**
 * 创建或重建原生视频层
 *
 * 这里按通话类型构造基础骨架
 */
fun ensureVideoLayer(room: Room?): Boolean {
	// The minimized layer is released only when the overlay is not suppressed; while suppressed it
	// is kept.
	if (!Global.overlaySuppressed) {
		releaseMinimizedVideoLayerNow()
	}
	if (Global.videoLayer != null) {
		// An existing layer is reused when there is no room, for group calls, or when both
		// renderers already exist. A one-to-one layer built without renderers is torn down and
		// rebuilt so the renderers get initialized against this room.
		if (room == null || isGroupOverlay() || (Global.mainRenderer != null && Global.pipRenderer != null)) {
			Global.videoLayer!!.visibility = View.VISIBLE
			// The high elevation and translationZ keep the layer drawn above the page content;
			// they are reapplied because the layer may have been hidden or pushed back.
			Global.videoLayer!!.elevation = 10000f
			Global.videoLayer!!.translationZ = 10000f
			Global.videoLayer!!.bringToFront()
			if (isGroupOverlay()) {
				rebuildGroupGrid(room)
			}
			refreshCallOverlayUi()
			// video_layer_ready fires once in total, whether the layer is reused or rebuilt;
			// nothing here resets the flag.
			if (!Global.videoLayerReadyEmitted) {
				Global.videoLayerReadyEmitted = true
				emitEvent("video_layer_ready")
			}
			return true
		}
		// Detach the old layer before dropping the reference, otherwise it stays on screen with
		// nothing pointing to it.
		val oldLayerParent = Global.videoLayer!!.parent
		if (oldLayerParent != null) {
			(oldLayerParent as ViewGroup).removeView(Global.videoLayer!!)
		}
		Global.videoLayer = null
	}
	val activity = UTSAndroid.getUniActivity()
	// When reached from the rebuild path, the old layer is already gone, so returning false leaves
	// no layer at all.
	if (activity == null) {
		return false
	}
	val density = activity.resources.displayMetrics.density
	val topInset = systemBarInsetTop(activity)
	val bottomInset = systemBarInsetBottom(activity)
	// Sizes are given in dp and converted to px, e.g. at density 3 the preview is 300 x 600 px.
	val previewWidth = Math.round(100f * density).toInt()
	val previewHeight = Math.round(200f * density).toInt()
	val headerHeight = Math.round(60f * density).toInt()
	val headerContentTop = headerHeight + topInset
	val previewGap = Math.round(10f * density).toInt()
	val rootView = activity.findViewById<View?>(android.R.id.content)
	val contentRoot: ViewGroup = rootView as ViewGroup
	val layer = FrameLayout(activity)
	// A clickable full-screen layer consumes touches so they do not reach the page underneath.
	layer.isClickable = true
	layer.isFocusable = false
	layer.elevation = 10000f
	layer.translationZ = 10000f
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		layer.background = createVerticalGradientDrawable(Color.rgb(27, 41, 64), Color.rgb(16, 26, 43))
	} else {
		if (!isGroupOverlay()) {
			layer.setBackgroundColor(Color.rgb(16, 26, 43))
		} else {
			layer.setBackgroundColor(Color.argb(255, 0, 0, 0))
		}
	}
	var mainRenderer: TextureViewRenderer? = null
	var pipRenderer: TextureViewRenderer? = null
	var pipContainer: FrameLayout? = null
	// Renderers are created only for a one-to-one call in mode 2 with a live room; every other
	// case leaves all three null.
	if (room != null && Global.overlayMode == 2 && !isGroupOverlay()) {
		mainRenderer = TextureViewRenderer(activity)
		// Each renderer is initialized by the room before it is added to the layer.
		room.initVideoRenderer(mainRenderer)
		mainRenderer.setMirror(false)
		mainRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		mainRenderer.isClickable = false
		mainRenderer.isFocusable = false
		pipRenderer = TextureViewRenderer(activity)
		room.initVideoRenderer(pipRenderer)
		// 点击 pip 触发切流到主屏
		pipRenderer.setMirror(true)
		pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
		// Clickability reflects the status at build time. The listener re-checks it because the
		// status can change after the layer is built.
		pipRenderer.isClickable = Global.overlayStatus == "accepted"
		pipRenderer.isFocusable = false
		// The pip renderer and its container both start hidden.
		pipRenderer.visibility = View.GONE
		val innerPadding = Math.round(2f * density).toInt()
		pipRenderer.setOnClickListener(View.OnClickListener {
			if (Global.overlayStatus != "accepted") {
				return@OnClickListener
			}
			emitNativeUiEvent("native_ui_swap_video", Global.overlayCallId)
		})
		val mainParams = FrameLayout.LayoutParams(-1, -1)
		mainParams.topMargin = 0
		mainParams.bottomMargin = 0
		layer.addView(mainRenderer, mainParams)
		val pipParams = FrameLayout.LayoutParams(previewWidth, previewHeight)
		pipParams.gravity = Gravity.TOP or Gravity.RIGHT
		pipParams.topMargin = headerContentTop
		pipParams.rightMargin = previewGap
		pipContainer = FrameLayout(activity)
		pipContainer.setBackgroundColor(Color.WHITE)
		pipContainer.visibility = View.GONE
		val pipRendererParams = FrameLayout.LayoutParams(-1, -1)
		// The 2dp inset inside the white container leaves a white frame around the preview.
		pipRendererParams.leftMargin = innerPadding
		pipRendererParams.topMargin = innerPadding
		pipRendererParams.rightMargin = innerPadding
		pipRendererParams.bottomMargin = innerPadding
		pipContainer.addView(pipRenderer, pipRendererParams)
		layer.addView(pipContainer, pipParams)
	}
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		val topShade = View(activity)
		val topShadeHeight = Math.round(60f * density).toInt() + topInset
		// 102 of 255 is about 40% black, fading to transparent behind the header.
		topShade.background = createVerticalGradientDrawable(Color.argb(102, 0, 0, 0), Color.argb(0, 0, 0, 0))
		val topShadeParams = FrameLayout.LayoutParams(-1, topShadeHeight)
		topShadeParams.gravity = Gravity.TOP
		layer.addView(topShade, topShadeParams)
	}
	var groupGridView: LinearLayout? = null
	if (isGroupOverlay()) {
		val gridHeader = Math.round(60f * density).toInt() + topInset
		groupGridView = LinearLayout(activity)
		groupGridView.orientation = LinearLayout.VERTICAL
		val gridParams = FrameLayout.LayoutParams(-1, -1)
		// 顶部间隙（顶栏 + 间隙）
		gridParams.topMargin = gridHeader
		// 底部保留空间，避免压到群控制栏
		gridParams.bottomMargin = Math.round(236f * density).toInt() + bottomInset
		layer.addView(groupGridView, gridParams)
		// Assigned before rebuildGroupGrid so the rebuild can reach the new grid.
		Global.groupGridView = groupGridView
		rebuildGroupGrid(room)
	}
	var groupIncomingView: LinearLayout? = null
	if (isGroupOverlay()) {
		groupIncomingView = LinearLayout(activity)
		groupIncomingView.orientation = LinearLayout.VERTICAL
		groupIncomingView.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
		groupIncomingView.visibility = if (isGroupIncomingOverlay()) View.VISIBLE else View.GONE
		// A square screen counts as portrait.
		val isPortrait = activity.resources.displayMetrics.heightPixels >= activity.resources.displayMetrics.widthPixels
		val groupIncomingParams = FrameLayout.LayoutParams(-1, -1)
		// 左右留白
		groupIncomingParams.leftMargin = Math.round(24f * density).toInt()
		groupIncomingParams.rightMargin = Math.round(24f * density).toInt()
		// For example, in portrait at density 2 with a 48px inset, the top margin is 108 + 48 =
		// 156px.
		groupIncomingParams.topMargin = Math.round((if (isPortrait) 54f else 12f) * density).toInt() + topInset
		groupIncomingParams.bottomMargin = Math.round((if (isPortrait) 160f else 112f) * density).toInt() + bottomInset
		layer.addView(groupIncomingView, groupIncomingParams)
		Global.groupIncomingView = groupIncomingView
		rebuildGroupIncomingView()
	}
	val headerTitle = TextView(activity)
	headerTitle.text = overlayHeaderTitle()
	headerTitle.setTextColor(Color.WHITE)
	headerTitle.textSize = 17f
	// The numeric weight 600 is only available from API 28; older devices fall back to the medium
	// sans-serif family.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		headerTitle.typeface = Typeface.create(Typeface.DEFAULT, 600, false)
	} else {
		headerTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
	}
	headerTitle.gravity = Gravity.CENTER
	headerTitle.isSingleLine = true
	val headerTitleParams = FrameLayout.LayoutParams(-1, Math.round(26f * density).toInt())
	headerTitleParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	headerTitleParams.leftMargin = Math.round(56f * density).toInt()
	// 标题左右留白
	headerTitleParams.rightMargin = Math.round(56f * density).toInt()
	headerTitleParams.topMargin = topInset + Math.round(6f * density).toInt()
	layer.addView(headerTitle, headerTitleParams)
	val durationText = TextView(activity)
	durationText.text = overlayStatusText()
	durationText.setTextColor(Color.rgb(182, 186, 195))
	durationText.textSize = 14f
	durationText.gravity = Gravity.CENTER
	durationText.setBackgroundColor(Color.argb(0, 0, 0, 0))
	val durationParams = FrameLayout.LayoutParams(-1, Math.round(24f * density).toInt())
	durationParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	durationParams.leftMargin = Math.round(56f * density).toInt()
	durationParams.rightMargin = Math.round(56f * density).toInt()
	durationParams.topMargin = Math.round(32f * density).toInt() + topInset
	layer.addView(durationText, durationParams)
	val callProfile = createCallProfile(activity, density)
	val profileParams = FrameLayout.LayoutParams(-1, Math.round(130f * density).toInt())
	profileParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
	profileParams.topMargin = Math.round(72f * density).toInt() + topInset
	layer.addView(callProfile, profileParams)
	positionCallProfile(activity, callProfile)
	val minimizeButton = createTopIconButton(activity, "icon_video_chat_small.png", "native_ui_minimize", density)
	val minimizeSize = Math.round(48f * density).toInt()
	val minimizeParams = FrameLayout.LayoutParams(minimizeSize, minimizeSize)
	minimizeParams.gravity = Gravity.TOP or Gravity.LEFT
	minimizeParams.leftMargin = Math.round(8f * density).toInt()
	minimizeParams.topMargin = Math.round(6f * density).toInt() + topInset
	layer.addView(minimizeButton, minimizeParams)
	if (isGroupOverlay()) {
		val inviteButton = TextView(activity)
		inviteButton.text = "＋"
		inviteButton.setTextColor(Color.WHITE)
		inviteButton.textSize = 32f
		inviteButton.gravity = Gravity.CENTER
		// The invite button starts hidden.
		inviteButton.visibility = View.GONE
		inviteButton.setOnClickListener(View.OnClickListener { emitNativeUiEvent("native_ui_invite", Global.overlayCallId) })
		val inviteParams = FrameLayout.LayoutParams(Math.round(48f * density).toInt(), Math.round(48f * density).toInt())
		inviteParams.gravity = Gravity.TOP or Gravity.RIGHT
		inviteParams.rightMargin = Math.round(8f * density).toInt()
		inviteParams.topMargin = topInset + Math.round(6f * density).toInt()
		layer.addView(inviteButton, inviteParams)
		Global.inviteButtonView = inviteButton
	}
	val bottomControlsView = FrameLayout(activity)
	bottomControlsView.isClickable = false
	bottomControlsView.isFocusable = false
	if (!isGroupOverlay() && Global.overlayMode == 2) {
		bottomControlsView.background = createVerticalGradientDrawable(Color.argb(0, 0, 0, 0), Color.argb(102, 0, 0, 0))
	} else if (Global.overlayMode == 2) {
		bottomControlsView.setBackgroundColor(Color.argb(64, 0, 0, 0))
	} else {
		bottomControlsView.setBackgroundColor(Color.argb(0, 0, 0, 0))
	}
	val bottomAreaHeight = Math.round((if (Global.overlayMode == 2) 300f else 200f) * density).toInt()
	// Group calls use a fixed 236dp area; one-to-one calls use 300dp in mode 2 and 200dp
	// otherwise. The bottom inset is added in both cases.
	val bottomControlsParams = FrameLayout.LayoutParams(-1, (if (isGroupOverlay()) Math.round(236f * density).toInt() else bottomAreaHeight) + bottomInset)
	bottomControlsParams.gravity = Gravity.BOTTOM
	layer.addView(bottomControlsView, bottomControlsParams)
	val controlSize = Math.round(112f * density).toInt()
	val controlRowHeight = Math.round(98f * density).toInt()
	val videoToolsView = LinearLayout(activity)
	videoToolsView.orientation = LinearLayout.HORIZONTAL
	videoToolsView.gravity = Gravity.CENTER
	if (!isGroupOverlay()) {
		val controlPadding = Math.round(20f * density).toInt()
		videoToolsView.setPadding(controlPadding, 0, controlPadding, 0)
	}
	val videoControls = _uA(
		createNativeCallControl(activity, localizedText("flip"), "chat_video_camera_flip.png", "native_ui_switch_camera", false, density),
		createNativeCallControl(activity, if (isGroupOverlay()) localizedText("camera_on") else localizedText("camera"), "chat_video_camera_open.png", "native_ui_toggle_camera", false, density)
	)
	for (controlView in videoControls) {
		// Group controls have a fixed width with side margins; one-to-one controls share the row
		// equally by weight.
		val controlParams = if (isGroupOverlay()) LinearLayout.LayoutParams(controlSize, controlRowHeight) else LinearLayout.LayoutParams(0, Math.round(98f * density).toInt(), 1f)
		if (isGroupOverlay()) {
			controlParams.leftMargin = Math.round(18f * density).toInt()
			controlParams.rightMargin = Math.round(18f * density).toInt()
		}
		videoToolsView.addView(controlView, controlParams)
	}
	val videoToolsParams = FrameLayout.LayoutParams(-1, Math.round(98f * density).toInt())
	videoToolsParams.gravity = if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP
	if (isGroupOverlay()) {
		videoToolsParams.bottomMargin = Math.round(132f * density).toInt() + bottomInset
	} else {
		videoToolsParams.topMargin = Math.round(44f * density).toInt()
	}
	bottomControlsView.addView(videoToolsView, videoToolsParams)
	val controlsView = LinearLayout(activity)
	controlsView.orientation = LinearLayout.HORIZONTAL
	controlsView.gravity = Gravity.CENTER
	val normalControlsHeight = Math.round(108f * density).toInt()
	val controlsParams = FrameLayout.LayoutParams(-1, normalControlsHeight)
	controlsParams.gravity = if (isGroupOverlay()) Gravity.BOTTOM else Gravity.TOP
	if (isGroupOverlay()) {
		controlsParams.bottomMargin = Math.round(36f * density).toInt() + bottomInset
	} else {
		controlsParams.topMargin = Math.round((if (Global.overlayMode == 2) 154f else 44f) * density).toInt()
	}
	bottomControlsView.addView(controlsView, controlsParams)
	// The header, shade and controls were added after the pip container, so it is moved back on
	// top of them.
	if (pipContainer != null) {
		pipContainer.bringToFront()
	}
	contentRoot.addView(layer, ViewGroup.LayoutParams(-1, -1))
	layer.bringToFront()
	// Globals are set only after the whole tree is built.
	Global.videoLayer = layer
	Global.mainRenderer = mainRenderer
	Global.pipRenderer = pipRenderer
	Global.pipContainerView = pipContainer
	Global.groupGridView = groupGridView
	Global.groupIncomingView = groupIncomingView
	Global.headerTitleView = headerTitle
	Global.durationTextView = durationText
	// This layer has no separate status view, so any old reference is cleared.
	Global.statusTextView = null
	Global.minimizeButtonView = minimizeButton
	Global.videoToolsView = videoToolsView
	// This holds the inner controls row, not the outer bottomControlsView frame.
	Global.bottomControlsView = controlsView
	// Runs after the globals are set, because the refresh works on them.
	refreshCallOverlayUi()
	if (!Global.videoLayerReadyEmitted) {
		Global.videoLayerReadyEmitted = true
		emitEvent("video_layer_ready")
	}
	return true
}

/**
 * 视频相关 helper
 */
fun isCameraVideoPublication(publication: TrackPublication?): Boolean {
	if (publication == null) {
		return false
	}
	// A video publication with an UNKNOWN source is also treated as a camera.
	return publication.source == Track.Source.CAMERA || (publication.source == Track.Source.UNKNOWN && publication.kind == Track.Kind.VIDEO)
}

fun readVideoTrackFromPublication(publication: TrackPublication?): VideoTrack? {
	if (publication == null) {
		return null
	}
	// A muted publication yields no track even if one is attached.
	if (publication.muted) {
		return null
	}
	val publicationTrack = publication.track
	if (publicationTrack is VideoTrack) {
		return publicationTrack
	}
	return null
}

fun readVideoTrackFromPair(pair: Pair<out TrackPublication, out Track?>?): VideoTrack? {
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
	val track = pair.second
	if (track is VideoTrack) {
		return track
	}
	// If the pair's track is missing or not video, fall back to the publication's own track.
	return readVideoTrackFromPublication(publication)
}

/**
 * Lookup order: video publication pairs first, then the CAMERA source, then any camera-like
 * publication. The first unmuted VideoTrack found wins, and null is returned when none exists.
 */
fun readFirstVideoTrackFromParticipant(participant: Participant?): VideoTrack? {
	if (participant == null) {
		return null
	}
	val pairTracks = participant.videoTrackPublications
	for (pair in pairTracks) {
		val videoTrack = readVideoTrackFromPair(pair)
		if (videoTrack != null) {
			return videoTrack
		}
	}
	val cameraPublication = participant.getTrackPublication(Track.Source.CAMERA)
	val cameraTrack = readVideoTrackFromPublication(cameraPublication)
	if (cameraTrack != null) {
		return cameraTrack
	}
	val publications = participant.trackPublications.values
	for (publication in publications) {
		if (!isCameraVideoPublication(publication)) {
			continue
		}
		val videoTrack = readVideoTrackFromPublication(publication)
		if (videoTrack != null) {
			return videoTrack
		}
	}
	return null
}
