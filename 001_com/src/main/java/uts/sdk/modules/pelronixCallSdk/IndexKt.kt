package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.substring

private val LOG_TAG = "PelronixCallSdk"

/**
 * Shows a small camera preview in the top-right corner of the video layer before the call is
 * answered. Every exit path clears preAnswerPreviewStarting, and every failure after views are
 * added calls stopPreAnswerPreview, so a later call can start again.
 */
fun startPreAnswerPreview(activity: Activity, layer: FrameLayout) {
	// Either flag means a preview exists or is being built, so repeated sync calls do not stack a
	// second preview.
	if (Global.preAnswerPreviewView != null || Global.preAnswerPreviewStarting) {
		return
	}
	// The preview only starts when camera permission has already been granted.
	if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
		return
	}
	// Set before the asynchronous steps so calls made while they are pending return early at the
	// guard above.
	Global.preAnswerPreviewStarting = true
	ensureCameraPermission { granted ->
		runOnUiThread {
			if (!granted) {
				Global.preAnswerPreviewStarting = false
				Log.d(LOG_TAG, "pre_answer_preview_permission_denied")
				return@runOnUiThread
			}
			// Overlay state or the video layer may have changed before this callback ran. The
			// preview is only built for the same layer it was requested for.
			if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
				Global.preAnswerPreviewStarting = false
				return@runOnUiThread
			}
			try {
				val previewView = PreviewView(activity)
				previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
				previewView.isClickable = false
				previewView.isFocusable = false
				val density = activity.resources.displayMetrics.density
				// The 2dp margin lets the white container show around the preview as a border, for
				// example 6px at density 3.
				val border = io.dcloud.uts.Math.round(2 * density).toInt()
				val previewContent = FrameLayout(activity)
				previewContent.setBackgroundColor(Color.WHITE)
				val previewParams = FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				previewParams.leftMargin = border
				previewParams.topMargin = border
				previewParams.rightMargin = border
				previewParams.bottomMargin = border
				previewContent.addView(previewView, previewParams)

				// The size is 100x200 dp, for example 275x550 px at density 2.75.
				val width = io.dcloud.uts.Math.round(100 * density).toInt()
				val height = io.dcloud.uts.Math.round(200 * density).toInt()
				val layoutParams = FrameLayout.LayoutParams(width, height)
				layoutParams.gravity = Gravity.RIGHT or Gravity.TOP
				// Offset 60dp below the system bar inset so the preview clears the status bar and
				// the header.
				layoutParams.topMargin = systemBarInsetTop(activity) + io.dcloud.uts.Math.round(60 * density).toInt()
				layoutParams.rightMargin = io.dcloud.uts.Math.round(10 * density).toInt()
				// Index 0 places the preview beneath the other children of the layer, so overlay
				// controls stay on top.
				layer.addView(previewContent, 0, layoutParams)
				Global.preAnswerPreviewView = previewView
				Global.preAnswerPreviewContainerView = previewContent

				val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
				cameraProviderFuture.addListener({
					runOnUiThread {
						// The overlay can change while the camera provider loads, so this is
						// checked again here.
						if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
							Global.preAnswerPreviewStarting = false
							stopPreAnswerPreview()
							return@runOnUiThread
						}
						try {
							// A null view means stopPreAnswerPreview ran while the provider was
							// loading.
							if (Global.preAnswerPreviewView == null) {
								Global.preAnswerPreviewStarting = false
								return@runOnUiThread
							}
							val provider = cameraProviderFuture.get()
							val preview = Preview.Builder().build()
							preview.setSurfaceProvider(previewView.surfaceProvider)
							// Unbinds everything bound to this provider before binding the chosen
							// camera.
							provider.unbindAll()
							val selector = if (Global.preferFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
							// A failing cast, or a failing bind, is caught below and removes the
							// preview.
							provider.bindToLifecycle(activity as LifecycleOwner, selector, preview)
							Global.preAnswerPreviewProvider = provider
							Global.preAnswerPreviewStarting = false
							Log.d(LOG_TAG, "pre_answer_preview_started")
						} catch (error: Throwable) {
							Log.d(LOG_TAG, "pre_answer_preview_bind_failed ${errorMessage(error)}")
							Global.preAnswerPreviewStarting = false
							stopPreAnswerPreview()
						}
					}
				}, ContextCompat.getMainExecutor(activity))
			} catch (error: Throwable) {
				Log.d(LOG_TAG, "pre_answer_preview_start_failed ${errorMessage(error)}")
				Global.preAnswerPreviewStarting = false
				stopPreAnswerPreview()
			}
		}
	}
}

fun syncPreAnswerPreview() {
	runOnUiThread {
		val videoLayer = Global.videoLayer
		if (videoLayer == null) {
			stopPreAnswerPreview()
			return@runOnUiThread
		}
		if (shouldStartPreAnswerPreview()) {
			val activity = UTSAndroid.getUniActivity()
			if (activity == null) {
				stopPreAnswerPreview()
				return@runOnUiThread
			}
			startPreAnswerPreview(activity, videoLayer)
		} else {
			stopPreAnswerPreview()
		}
	}
}

fun refreshCallOverlayUi() {
	runOnUiThread {
	val accepted = Global.overlayStatus == "accepted"
	val failed = Global.overlayStatus == "failed"
	// True while ringing on the receiving side; this state shows the reject and accept pair.
	val rejectedState = Global.overlayStatus == "ringing" && !Global.overlayIsCaller
	val groupIncoming = isGroupIncomingOverlay()
	Global.headerTitleView?.let { titleView ->
		titleView.text = overlayHeaderTitle()
		titleView.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	}
	Global.durationTextView?.let { duration ->
		duration.text = overlayStatusText()
		duration.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	}
	Global.statusTextView?.let { status ->
		status.text = overlayStatusText()
		status.visibility = if (!accepted && !groupIncoming) View.VISIBLE else View.GONE
	}
	Global.groupGridView?.visibility = if (groupIncoming) View.GONE else View.VISIBLE
	Global.groupIncomingView?.let { incoming ->
		incoming.visibility = if (groupIncoming) View.VISIBLE else View.GONE
		if (groupIncoming) {
			rebuildGroupIncomingView()
		}
	}
	Global.peerNameView?.let { peerName ->
		peerName.text = if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call")
	}
	Global.profileWrapView?.let { profileWrap ->
		profileWrap.visibility = if (shouldShowCallProfile(accepted)) View.VISIBLE else View.GONE
		val activity = UTSAndroid.getUniActivity()
		if (activity !== null) {
			val density = activity.resources.displayMetrics.density
			refreshCallProfileAvatar(activity, profileWrap, density)
			positionCallProfile(activity, profileWrap)
		}
	}
	Global.videoToolsView?.visibility = if (Global.overlayMode == 2 && !failed && !groupIncoming) View.VISIBLE else View.GONE
	Global.inviteButtonView?.visibility = if (!groupIncoming && !failed && Global.overlayCanInvite) View.VISIBLE else View.GONE
	Global.minimizeButtonView?.visibility = if (!groupIncoming) View.VISIBLE else View.GONE
	val bottomControls = Global.bottomControlsView
	if (bottomControls !== null) {
		// Controls are rebuilt from scratch on each refresh, so earlier buttons never accumulate.
		bottomControls.removeAllViews()
		// This leaves the whole block, so the bar stays empty and the renderer and native control
		// refresh below are skipped.
		val activity = UTSAndroid.getUniActivity() ?: return@runOnUiThread
		val density = activity.resources.displayMetrics.density
		val horizontalPadding = io.dcloud.uts.Math.round(112 * density).toInt()
		if (!isGroupOverlay()) {
			// Top offset is 30dp once accepted, otherwise 44dp.
			val topMargin = io.dcloud.uts.Math.round((if (accepted) 30 else 44) * density).toInt()
			val selectedVideoTools = Global.videoToolsView
			if (selectedVideoTools !== null) {
				val videoParams = selectedVideoTools.getLayoutParams() as FrameLayout.LayoutParams
				videoParams.gravity = Gravity.TOP
				videoParams.topMargin = topMargin
				videoParams.bottomMargin = 0
				selectedVideoTools.setLayoutParams(videoParams)
			}
			val barParams = bottomControls.getLayoutParams() as FrameLayout.LayoutParams
			barParams.gravity = Gravity.TOP
			// In mode 2 the bar sits 110dp lower to leave room for the video tools above it.
			barParams.topMargin = topMargin + if (Global.overlayMode == 2) io.dcloud.uts.Math.round(110 * density).toInt() else 0
			barParams.bottomMargin = 0
			bottomControls.setLayoutParams(barParams)
		}
		if (rejectedState) {
			listOf(
				createNativeCallControl(activity, localizedText("reject"), "icon_video_chat_hangup.png", "native_ui_reject", true, density),
				createNativeCallControl(activity, localizedText("accept"), "icon_video_chat_answer.png", "native_ui_accept", false, density)
			).forEach { controlView ->
				val controlParams = if (isGroupOverlay()) {
					// Group overlays use fixed 112dp-wide controls; one-to-one overlays share the
					// width equally by weight.
					LinearLayout.LayoutParams(horizontalPadding, io.dcloud.uts.Math.round(108 * density).toInt())
				} else {
					LinearLayout.LayoutParams(0, io.dcloud.uts.Math.round(108 * density).toInt(), 1f)
				}
				if (isGroupOverlay()) {
					controlParams.leftMargin = io.dcloud.uts.Math.round(24 * density).toInt()
					controlParams.rightMargin = io.dcloud.uts.Math.round(24 * density).toInt()
				}
				bottomControls.addView(controlView, controlParams)
			}
		} else if (failed) {
			val closeView = createNativeCallControl(activity, localizedText("close"), "icon_video_chat_hangup.png", "native_ui_close_failed", true, density)
			val closeParams = if (isGroupOverlay()) {
				LinearLayout.LayoutParams(horizontalPadding, io.dcloud.uts.Math.round(108 * density).toInt())
			} else {
				LinearLayout.LayoutParams(0, io.dcloud.uts.Math.round(108 * density).toInt(), 1f)
			}
			bottomControls.addView(closeView, closeParams)
		} else {
			listOf(
				createNativeCallControl(activity, localizedText("microphone"), "icon_video_chat_mic_open.png", "native_ui_toggle_microphone", false, density),
				createNativeCallControl(activity, localizedText("hangup"), "icon_video_chat_hangup.png", "native_ui_hangup", true, density),
				createNativeCallControl(activity, localizedText("speaker"), "icon_video_chat_speaker_open.png", "native_ui_toggle_speaker", false, density)
			).forEach { controlView ->
				val controlParams = if (isGroupOverlay()) {
					LinearLayout.LayoutParams(horizontalPadding, io.dcloud.uts.Math.round(108 * density).toInt())
				} else {
					LinearLayout.LayoutParams(0, io.dcloud.uts.Math.round(108 * density).toInt(), 1f)
				}
				if (isGroupOverlay()) {
					controlParams.leftMargin = io.dcloud.uts.Math.round(5 * density).toInt()
					controlParams.rightMargin = io.dcloud.uts.Math.round(5 * density).toInt()
				}
				bottomControls.addView(controlView, controlParams)
			}
		}
	}
	Global.pipRenderer?.let { renderer ->
		if (!isGroupOverlay()) {
			renderer.isClickable = accepted
		}
	}
	refreshNativeCallControls()
	}
}

fun readGroupParticipantSnapshots(): UTSArray<UTSJSONObject> {
	return try {
		// A parse or cast failure is caught and yields an empty array.
		val parsed = JSON.parse(Global.overlayParticipantsJson) as UTSArray<Any>
		val result = UTSArray<UTSJSONObject>()
		parsed.forEach { value ->
			val snapshot = UTSJSONObject(value)
			val status = snapshot.getString("status", "")
			// Only participants with status "invited" or "joined" are kept; others are dropped.
			if (status == "invited" || status == "joined") {
				result.push(snapshot)
			}
		}
		result
	} catch (error: Throwable) {
		Log.d(LOG_TAG, "group_participants_parse_failed ${errorMessage(error)}")
		UTSArray<UTSJSONObject>()
	}
}

fun createGroupIncomingAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View {
	val userId = snapshot.getString("userId", "")
	// Falls back to userId when there is no nickname; both may be empty.
	val nickname = snapshot.getString("nickname", userId)
	val avatarBitmap = readAvatarBitmap(activity, snapshot.getString("avatar", ""))
	if (avatarBitmap != null) {
		val avatarView = ImageView(activity)
		avatarView.setImageBitmap(avatarBitmap)
		avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
		avatarView.background = createCircleDrawable(Color.argb(0xff, 27, 41, 64))
		// Together with the circle background, this clips the bitmap to a circle.
		avatarView.clipToOutline = true
		return avatarView
	}
	val avatarText = TextView(activity)
	// Shows the first character of the nickname. When it is empty, the first character of the
	// localized "group" text is used instead.
	avatarText.text = if (nickname != "") nickname.substring(0 as Number, 1 as Number) else localizedText("group").substring(0 as Number, 1 as Number)
	avatarText.setTextColor(Color.WHITE)
	avatarText.textSize = 18f
	avatarText.gravity = Gravity.CENTER
	avatarText.background = createCircleDrawable(Color.argb(0xff, 38, 54, 79))
	avatarText.clipToOutline = true
	return avatarText
}
