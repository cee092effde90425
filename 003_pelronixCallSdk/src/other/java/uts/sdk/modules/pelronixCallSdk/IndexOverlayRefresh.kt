/*
 * Shows a small camera preview on the call's video layer before the call is answered, and
 * refreshes the native call overlay from the shared Global state. The permission handler builds a
 * white-bordered PreviewView container and adds it to the layer. It then binds a CameraX Preview
 * once the provider future completes. Both stages re-check shouldStartPreAnswerPreview and that
 * Global.videoLayer is still the same layer, and each of their exits clears
 * Global.preAnswerPreviewStarting. refreshCallOverlayUi derives flags from the overlay status and
 * mode, toggles the visibility of each view and rebuilds the bottom controls. Participant
 * snapshots parsed from JSON are filtered for the group incoming avatars.
 */
package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.substring

private val LOG_TAG = "PelroNixCallAndroid"

// Handles the camera permission result and attaches the small pre-answer camera preview to the video layer.
private fun onPreAnswerPermissionResult(layer: FrameLayout, activity: Activity, granted: Boolean) {
	runOnUiThread(fun(): Unit {
		// A denial only resets the starting flag and logs; no views are created.
		if (!granted) {
			Global.preAnswerPreviewStarting = false;
			Log.d(LOG_TAG, "pre_answer_preview_permission_denied");
			return;
		}
		// The call state or the layer may have changed while the permission prompt was open, so
		// the preview is abandoned before any view is added.
		if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
			Global.preAnswerPreviewStarting = false;
			return;
		}
		try {
			val previewView = PreviewView(activity);
			previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
			previewView.setClickable(false);
			previewView.setFocusable(false);
			val density = activity.getResources().getDisplayMetrics().density;
			// The inner margins let the white container background show as a frame; at density 3.0
			// the border is 6 px on each side.
			val borderWidth = Math.round(2 * density).toInt();
			val previewContainer = FrameLayout(activity);
			previewContainer.setBackgroundColor(Color.WHITE);
			val previewInnerParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			previewInnerParams.leftMargin = borderWidth;
			previewInnerParams.topMargin = borderWidth;
			previewInnerParams.rightMargin = borderWidth;
			previewInnerParams.bottomMargin = borderWidth;
			previewContainer.addView(previewView, previewInnerParams);
			// A 100x200 dp box, e.g. 275x550 px at density 2.75, anchored top-right, 60 dp below
			// the top system bar inset and 10 dp from the right edge.
			val params = FrameLayout.LayoutParams(Math.round(100 * density).toInt(), Math.round(200 * density).toInt());
			params.gravity = Gravity.TOP or Gravity.RIGHT;
			params.topMargin = systemBarInsetTop(activity) + Math.round(60 * density).toInt();
			params.rightMargin = Math.round(10 * density).toInt();
			// Index 0 makes the preview the layer's first child, so it is drawn beneath every view
			// added to the layer earlier.
			layer.addView(previewContainer, 0, params);
			// The listener below checks this field to tell whether the preview was cleared while
			// the provider was loading.
			Global.preAnswerPreviewView = previewView;
			Global.preAnswerPreviewContainerView = previewContainer;
			val providerFuture = ProcessCameraProvider.getInstance(activity);
			// The listener already runs on the main executor, and it still goes through
			// runOnUiThread like the rest of the file.
			providerFuture.addListener(fun(): Unit {
				runOnUiThread(fun(): Unit {
					// This is a second check after the asynchronous wait; if the state changed in
					// the meantime, the views that were already added are torn down.
					if (!shouldStartPreAnswerPreview() || Global.videoLayer != layer) {
						Global.preAnswerPreviewStarting = false;
						stopPreAnswerPreview();
						return;
					}
					try {
						if (Global.preAnswerPreviewView == null) {
							Global.preAnswerPreviewStarting = false;
							return;
						}
						val cameraProvider = providerFuture.get();
						val preview = Preview.Builder().build();
						// If the activity is not a LifecycleOwner, this cast throws and the catch
						// below stops the preview.
						var lifecycleOwner = activity as LifecycleOwner;
						preview.setSurfaceProvider(previewView.getSurfaceProvider());
						// Clears earlier bindings on the provider so that only this preview use
						// case is bound.
						cameraProvider.unbindAll();
						var selector = CameraSelector.DEFAULT_BACK_CAMERA;
						// The back camera is the default; Global.preferFrontCamera switches to the
						// front camera.
						if (Global.preferFrontCamera) {
							selector = CameraSelector.DEFAULT_FRONT_CAMERA;
						}
						cameraProvider.bindToLifecycle(lifecycleOwner, selector, *arrayOf(preview as UseCase));
						Global.preAnswerPreviewProvider = cameraProvider;
						Global.preAnswerPreviewStarting = false;
						Log.d(LOG_TAG, "pre_answer_preview_started");
					} catch (error: Throwable) {
						Log.d(LOG_TAG, "pre_answer_preview_bind_failed ".plus(errorMessage(error)));
						Global.preAnswerPreviewStarting = false;
						stopPreAnswerPreview();
					}
				});
			}, ContextCompat.getMainExecutor(activity));
		}
		catch (e: Throwable) {
			// This outer catch covers view construction and the getInstance call.
			val error = e as Throwable;
			Log.d(LOG_TAG, "pre_answer_preview_start_failed ".plus(errorMessage(error)));
			Global.preAnswerPreviewStarting = false;
			stopPreAnswerPreview();
		}
	});
}
/**
 * Reconciles the preview with the current state. Without a video layer or an activity it stops the
 * preview, and it also stops it when shouldStartPreAnswerPreview is false. Otherwise it starts the
 * preview on the current layer.
 */
fun syncPreAnswerPreview() {
	runOnUiThread(fun(): Unit {
		val layer = Global.videoLayer;
		if (layer == null) {
			stopPreAnswerPreview();
			return;
		}
		if (shouldStartPreAnswerPreview()) {
			val activity = UTSAndroid.getUniActivity();
			if (activity == null) {
				stopPreAnswerPreview();
				return;
			}
			startPreAnswerPreview(activity, layer);
			return;
		}
		stopPreAnswerPreview();
	});
}
/**
 * Every widget lives in Global and may be null; null widgets are skipped, so this can run before
 * or after the overlay is built. Incoming means the status is ringing and this side is not the
 * caller.
 */
fun refreshCallOverlayUi() {
	runOnUiThread(fun(): Unit {
		val status = Global.overlayStatus;
		val accepted = status == "accepted";
		val incoming = status == "ringing" && !Global.overlayIsCaller;
		val failed = status == "failed";
		// A group incoming call hides the header, duration, status text, grid, video tools, invite
		// and minimize buttons, and it shows and rebuilds the incoming view.
		val groupIncoming = isGroupIncomingOverlay();
		val headerTitle = Global.headerTitleView;
		if (headerTitle != null) {
			headerTitle.setText(overlayHeaderTitle());
			headerTitle.setVisibility(if (groupIncoming) View.GONE else View.VISIBLE);
		}
		val duration = Global.durationTextView;
		if (duration != null) {
			// The duration view and the status view get the same status text, but the status view
			// is also hidden once the call is accepted.
			duration.setText(overlayStatusText());
			duration.setVisibility(if (groupIncoming) View.GONE else View.VISIBLE);
		}
		val statusText = Global.statusTextView;
		if (statusText != null) {
			statusText.setText(overlayStatusText());
			statusText.setVisibility(if (accepted || groupIncoming) View.GONE else View.VISIBLE);
		}
		val groupGrid = Global.groupGridView;
		if (groupGrid != null) {
			groupGrid.setVisibility(if (!groupIncoming) View.VISIBLE else View.GONE);
		}
		val groupIncomingView = Global.groupIncomingView;
		if (groupIncomingView != null) {
			groupIncomingView.setVisibility(if (groupIncoming) View.VISIBLE else View.GONE);
			if (groupIncoming) {
				rebuildGroupIncomingView();
			}
		}
		val peerName = Global.peerNameView;
		if (peerName != null) {
			// An empty peer name falls back to the localized "call" text.
			peerName.setText(if (Global.overlayPeerName != "") Global.overlayPeerName else localizedText("call"));
		}
		val profile = Global.profileWrapView;
		if (profile != null) {
			profile.setVisibility(if (shouldShowCallProfile(accepted)) View.VISIBLE else View.GONE);
			val activity = UTSAndroid.getUniActivity();
			if (activity != null) {
				val density = activity.getResources().getDisplayMetrics().density;
				refreshCallProfileAvatar(activity, profile, density);
				positionCallProfile(activity, profile);
			}
		}
		val videoTools = Global.videoToolsView;
		if (videoTools != null) {
			// Video tools appear only in mode 2, when the call has not failed and is not a group
			// incoming call.
			videoTools.setVisibility(if (numberEquals(Global.overlayMode, 2) && !failed && !groupIncoming) View.VISIBLE else View.GONE);
		}
		val inviteButton = Global.inviteButtonView;
		if (inviteButton != null) {
			inviteButton.setVisibility(if (!groupIncoming && !failed && Global.overlayCanInvite) View.VISIBLE else View.GONE);
		}
		val minimizeButton = Global.minimizeButtonView;
		if (minimizeButton != null) {
			minimizeButton.setVisibility(if (groupIncoming) View.GONE else View.VISIBLE);
		}
		val bottomControls = Global.bottomControlsView;
		if (bottomControls != null) {
			// The controls are rebuilt from scratch on each refresh. If there is no activity, the
			// return leaves the whole UI block, which also skips the pip and
			// refreshNativeCallControls steps.
			bottomControls.removeAllViews();
			val activity = UTSAndroid.getUniActivity() ?: return;
			val density = activity.getResources().getDisplayMetrics().density;
			val controlWidth = Math.round(112 * density).toInt();
			if (!isGroupOverlay()) {
				// One-to-one layout: at density 2 the top space is 60 px when accepted and 88 px
				// otherwise. In mode 2 the controls move a further 220 px down, below the video
				// tools.
				val topSpace = Math.round((if (accepted) 30 else 44) * density).toInt();
				if (videoTools != null) {
					val videoParams = videoTools.getLayoutParams() as FrameLayout.LayoutParams;
					videoParams.gravity = Gravity.TOP;
					videoParams.topMargin = topSpace;
					videoParams.bottomMargin = 0;
					videoTools.setLayoutParams(videoParams);
				}
				val bottomParams = bottomControls.getLayoutParams() as FrameLayout.LayoutParams;
				bottomParams.gravity = Gravity.TOP;
				bottomParams.topMargin = topSpace + (if (numberEquals(Global.overlayMode, 2)) Math.round(110 * density).toInt() else 0);
				bottomParams.bottomMargin = 0;
				bottomControls.setLayoutParams(bottomParams);
			}
			// The buttons depend on the state: reject and accept while incoming, a single close
			// button when the call has failed, and otherwise microphone, hangup and speaker.
			if (incoming) {
				for (control in _uA(
					createNativeCallControl(activity, localizedText("reject"), "icon_video_chat_hangup.png", "native_ui_reject", true, density),
					createNativeCallControl(activity, localizedText("accept"), "icon_video_chat_answer.png", "native_ui_accept", false, density)
				)) {
					// Group overlays use a fixed 112 dp width with 24 dp side margins. One-to-one
					// overlays use weight 1, so the buttons share the row width equally.
					var params = if (isGroupOverlay()) LinearLayout.LayoutParams(controlWidth, Math.round(108 * density).toInt()) else LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1.0f);
					if (isGroupOverlay()) {
						params.leftMargin = Math.round(24 * density).toInt();
						params.rightMargin = Math.round(24 * density).toInt();
					}
					bottomControls.addView(control, params);
				}
			} else if (failed) {
				val closeControl = createNativeCallControl(activity, localizedText("close"), "icon_video_chat_hangup.png", "native_ui_close_failed", true, density);
				// The close button gets no side margins in either layout.
				var closeParams = if (isGroupOverlay()) LinearLayout.LayoutParams(controlWidth, Math.round(108 * density).toInt()) else LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1.0f);
				bottomControls.addView(closeControl, closeParams);
			} else {
				for (control in _uA(
					createNativeCallControl(activity, localizedText("microphone"), "icon_video_chat_mic_open.png", "native_ui_toggle_microphone", false, density),
					createNativeCallControl(activity, localizedText("hangup"), "icon_video_chat_hangup.png", "native_ui_hangup", true, density),
					createNativeCallControl(activity, localizedText("speaker"), "icon_video_chat_speaker_open.png", "native_ui_toggle_speaker", false, density)
				)) {
					var params = if (isGroupOverlay()) LinearLayout.LayoutParams(controlWidth, Math.round(108 * density).toInt()) else LinearLayout.LayoutParams(0, Math.round(108 * density).toInt(), 1.0f);
					if (isGroupOverlay()) {
						params.leftMargin = Math.round(5 * density).toInt();
						params.rightMargin = Math.round(5 * density).toInt();
					}
					bottomControls.addView(control, params);
				}
			}
		}
		val pipRenderer = Global.pipRenderer;
		// The pip renderer accepts taps only after the call is accepted, and only in one-to-one
		// overlays.
		if (pipRenderer != null && !isGroupOverlay()) {
			pipRenderer.setClickable(accepted);
		}
		refreshNativeCallControls();
	});
}
/**
 * Parses Global.overlayParticipantsJson and keeps only the entries whose status is invited or
 * joined. A parse error, or a result that is not an array, fails the cast; that is caught and
 * logged, and the method returns an empty array.
 */
fun readGroupParticipantSnapshots(): UTSArray<UTSJSONObject> {
	try {
		val data = UTSAndroid.consoleDebugError(JSON.parse(Global.overlayParticipantsJson), " at uni_modules/pelronix-call-sdk/utssdk/app-android/index.uts:1928") as UTSArray<Any?>;
		val result: UTSArray<UTSJSONObject> = _uA();
		for (item0 in data) {
			// An entry without a status reads as an empty string, so it is dropped.
			val `item` = UTSJSONObject(item0, UTSSourceMapPosition("item", "uni_modules/pelronix-call-sdk/utssdk/app-android/index.uts", 1931, 19));
			val status = `item`.getString("status", "");
			if (status == "invited" || status == "joined") {
				result.push(`item`);
			}
		}
		return result;
	}
	catch (e: Throwable) {
		val error = e as Throwable;
		Log.d(LOG_TAG, "group_participants_parse_failed ".plus(errorMessage(error)));
		return _uA();
	}
}
/**
 * Uses the avatar bitmap as a circular, center-cropped image when one can be read. Otherwise it
 * shows a text circle. The nickname falls back to userId, and then to an empty string.
 */
fun createGroupIncomingAvatarView(activity: Activity, snapshot: UTSJSONObject, density: Float): View {
	val nickname = snapshot.getString("nickname", snapshot.getString("userId", ""));
	val avatar = snapshot.getString("avatar", "");
	val bitmap = readAvatarBitmap(activity, avatar);
	if (bitmap != null) {
		val image = ImageView(activity);
		image.setImageBitmap(bitmap);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setBackground(createCircleDrawable(Color.argb(255, 27, 41, 64)));
		// Clipping to the outline trims the image to the circle drawable set as its background.
		image.setClipToOutline(true);
		return image;
	}
	val avatarText = TextView(activity);
	// Shows the first character of the nickname, or the first character of the localized "group"
	// text when the nickname is empty.
	avatarText.setText(if (nickname != "") nickname.substring(0 as Number, 1 as Number) else localizedText("group").substring(0 as Number, 1 as Number));
	avatarText.setTextColor(Color.WHITE);
	avatarText.setTextSize(18.0f);
	avatarText.setGravity(Gravity.CENTER);
	avatarText.setBackground(createCircleDrawable(Color.argb(255, 38, 54, 79)));
	avatarText.setClipToOutline(true);
	return avatarText;
}
