/*
 * Shared Android helpers for the call module: they settle start, switch, simple, text and overlay
 * requests through optional success, fail and complete callbacks, check and request microphone and
 * camera permissions, route LiveKit audio to speaker or earpiece, and build bitmaps, drawables and
 * small views for the call UI. A start request is settled at most once per generation through
 * Global.settledStartGenerations, so any path that can end a start should go through
 * finishStartOnce. Icon and avatar loading read Global.overlayAppId, Global.overlayPeerAvatar and
 * Global.overlayPeerName, so those should be set before the views are built.
 */
package uts.sdk.modules.pelronixCallSdk

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.twilio.audioswitch.AudioDevice
import io.dcloud.uts.*
import io.livekit.android.room.Room
import java.io.File

/**
 * Builds the message by putting the permission name in place of the "%s" placeholder in the
 * localized template.
 */
fun localizedPermissionDenied(permissionName: String): String {
	return localizedText("permission_denied").replace("%s", permissionName)
}

fun localizedGroupWaitingCount(count: Int): String {
	return localizedText("group_waiting_count").replace("%s", count.toString())
}

private val LOG_TAG = "PelroNixCallSDK"

/**
 * A failure first emits "connect_failed" with errMsg, unless reportFailure is false. Then success
 * or fail runs, whichever matches ok, and complete runs last for both outcomes. Each callback is
 * invoked only if it is set.
 */
fun finishStart(options: XmLiveKitCallStartOptions, ok: Boolean, res: XmLiveKitCallResult, reportFailure: Boolean = true) {
	if (!ok && reportFailure == true) {
		emitEvent("connect_failed", res.errMsg)
	}
	if (ok) {
		if (options.success != null) {
			options.success!!.invoke(res)
		}
	} else {
		if (options.fail != null) {
			options.fail!!.invoke(res)
		}
	}
	if (options.complete != null) {
		options.complete!!.invoke(res)
	}
}

/**
 * The first call for a generation wins. For example, if generation 3 ends with ok=false, 3 is
 * pushed, and a later call for 3 with ok=true returns without invoking anything. Entries are only
 * ever added here, never removed.
 */
fun finishStartOnce(options: XmLiveKitCallStartOptions, generation: Int, ok: Boolean, res: XmLiveKitCallResult, reportFailure: Boolean = true) {
	if (Global.settledStartGenerations.indexOf(generation) >= 0) {
		return
	}
	Global.settledStartGenerations.push(generation)
	finishStart(options, ok, res, reportFailure)
}

fun finishCancelledStart(options: XmLiveKitCallStartOptions, generation: Int) {
	// Settles with code 1017 and reportFailure=false, so a cancel reaches fail and complete but
	// emits no connect_failed event.
	finishStartOnce(options, generation, false, result(1_017, localizedText("operation_cancelled"), "operation_cancelled"), false)
}

/**
 * Uses the same callback order as finishStart, without event emission. finishSimple, finishText
 * and finishOverlay below follow the same pattern for their own option types.
 */
fun finishSwitch(options: XmLiveKitCallSwitchOptions, ok: Boolean, res: XmLiveKitCallResult) {
	if (ok) {
		if (options.success != null) {
			options.success!!.invoke(res)
		}
	} else {
		if (options.fail != null) {
			options.fail!!.invoke(res)
		}
	}
	if (options.complete != null) {
		options.complete!!.invoke(res)
	}
}

fun finishSimple(options: XmLiveKitCallSimpleOptions, ok: Boolean, res: XmLiveKitCallResult) {
	if (ok) {
		if (options.success != null) {
			options.success!!.invoke(res)
		}
	} else {
		if (options.fail != null) {
			options.fail!!.invoke(res)
		}
	}
	if (options.complete != null) {
		options.complete!!.invoke(res)
	}
}

fun finishText(options: XmLiveKitCallTextOptions, ok: Boolean, res: XmLiveKitCallResult) {
	if (ok) {
		if (options.success != null) {
			options.success!!.invoke(res)
		}
	} else {
		if (options.fail != null) {
			options.fail!!.invoke(res)
		}
	}
	if (options.complete != null) {
		options.complete!!.invoke(res)
	}
}

fun finishOverlay(options: XmLiveKitCallOverlayOptions, ok: Boolean, res: XmLiveKitCallResult) {
	if (ok) {
		if (options.success != null) {
			options.success!!.invoke(res)
		}
	} else {
		if (options.fail != null) {
			options.fail!!.invoke(res)
		}
	}
	if (options.complete != null) {
		options.complete!!.invoke(res)
	}
}

/**
 * The microphone is always checked and the camera only when needsCamera is true. Only ungranted
 * permissions are requested. When nothing is missing, callback(true) fires at once without a
 * prompt. Without an activity, the result is false.
 */
fun ensurePermission(needsCamera: Boolean, callback: (granted: Boolean) -> Unit): Unit {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback(false)
		return
	}
	val missed = UTSArray<String>()
	if (ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
		missed.push("android.permission.RECORD_AUDIO")
	}
	if (needsCamera == true && ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
		missed.push("android.permission.CAMERA")
	}
	if (numberEquals(missed.length, 0)) {
		callback(true)
		return
	}
	// The first lambda passes through the system's all-granted flag. The second lambda reports
	// false whatever arguments it receives.
	UTSAndroid.requestSystemPermission(activity, missed, { allRight: Boolean, _: UTSArray<String> ->
		callback(allRight)
	}, { _: Boolean, _: UTSArray<String> ->
		callback(false)
	})
}

/**
 * Works like ensurePermission, but for the camera alone.
 */
fun ensureCameraPermission(callback: (granted: Boolean) -> Unit): Unit {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback(false)
		return
	}
	if (ActivityCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
		callback(true)
		return
	}
	UTSAndroid.requestSystemPermission(activity, _uA("android.permission.CAMERA"), { allRight: Boolean, _: UTSArray<String> ->
		callback(allRight)
	}, { _: Boolean, _: UTSArray<String> ->
		callback(false)
	})
}

/**
 * Devices are matched by name against "Speakerphone" or "Earpiece". It returns true, and updates
 * Global.speakerEnabled, only when a device was actually selected. A missing handler or no usable
 * device returns false and leaves Global state unchanged.
 */
fun applySpeaker(room: Room, enabled: Boolean): Boolean {
	val handler = room.audioSwitchHandler
	if (handler == null) {
		Log.w(LOG_TAG, "livekit_audio_switch_unavailable")
		return false
	}
	val available = handler.availableAudioDevices
	val wantedType = if (enabled) "Speakerphone" else "Earpiece"
	// When the earpiece is wanted but not listed, any non-speaker device is used instead.
	var fallback: AudioDevice? = null
	for (device in available) {
		val kind = device.name
		if (kind == wantedType) {
			handler.selectDevice(device)
			Global.speakerEnabled = enabled
			return true
		}
		if (enabled != true && kind != "Speakerphone" && fallback == null) {
			fallback = device
		}
	}
	// Example: enabled=false with devices [Speakerphone, WiredHeadset]. No Earpiece matches, so
	// the first non-speaker device, WiredHeadset, is selected and speakerEnabled becomes false.
	// With enabled=true, no fallback is ever recorded.
	if (enabled != true && fallback != null) {
		handler.selectDevice(fallback)
		Global.speakerEnabled = false
		return true
	}
	Log.w(LOG_TAG, "livekit_audio_device_missing " + wantedType)
	return false
}

/**
 * Without an activity, the action runs synchronously on the caller's thread. Otherwise
 * Activity.runOnUiThread posts it, or runs it immediately if the caller is already on the UI
 * thread.
 */
fun runOnUiThread(action: () -> Unit) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		action()
		return
	}
	activity.runOnUiThread(fun(){
		action()
	})
}

/**
 * Used in both icon and avatar asset paths whenever Global.overlayAppId is empty.
 */
private val FALLBACK_UNI_APP_ID = "__UNI__XXXXXXX"
private val CALL_ICON_DIR = "uni_modules/pelronix-call-sdk/static/"

// Looks for the icon in the app's external data directory first, then in the bundled assets.
fun readCallIconBitmap(activity: Activity, iconName: String): Bitmap? {
	val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
	try {
		// getExternalFilesDir can return null. In that case the external lookup is skipped and
		// only the asset lookup runs.
		val dataRoot = activity.getExternalFilesDir(null)?.getParentFile()
		if (dataRoot != null) {
			// The path is <parent of external files
			// dir>/apps/<appId>/www/uni_modules/pelronix-call-sdk/static/<iconName>.
			val externalBitmap = BitmapFactory.decodeFile(File(File(File(File(dataRoot, "apps"), appId), "www"), CALL_ICON_DIR + iconName).getAbsolutePath())
			if (externalBitmap != null) {
				return externalBitmap
			}
		}
	} catch (externalError: Throwable) {
		Log.d(LOG_TAG, "call_icon_external_failed " + iconName + " " + errorMessage(externalError))
	}
	// The bundled asset is read from apps/<appId>/www/ plus the same static directory. Failures in
	// either step are logged at debug level and swallowed, so callers see only a null result.
	try {
		val assetStream = activity.getAssets().open("apps/" + appId + "/www/" + CALL_ICON_DIR + iconName)
		val assetBitmap = BitmapFactory.decodeStream(assetStream)
		assetStream.close()
		if (assetBitmap != null) {
			return assetBitmap
		}
	} catch (assetError: Throwable) {
		Log.d(LOG_TAG, "call_icon_asset_failed " + iconName + " " + errorMessage(assetError))
	}
	Log.d(LOG_TAG, "call_icon_missing " + iconName)
	return null
}

/**
 * The image is set even when the bitmap is null, which clears any earlier image. Background and
 * padding are cleared only on success, so a placeholder style stays in place when the icon is
 * missing. It returns false for a null view or a missing icon.
 */
fun setCallIcon(activity: Activity, iconView: ImageView?, iconName: String): Boolean {
	if (iconView == null) {
		return false
	}
	val bitmap = readCallIconBitmap(activity, iconName)
	iconView.setImageBitmap(bitmap)
	if (bitmap != null) {
		iconView.setBackgroundColor(Color.TRANSPARENT)
		iconView.setPadding(0, 0, 0, 0)
	}
	return bitmap != null
}

fun createCircleDrawable(color: Int): GradientDrawable {
	val d = GradientDrawable()
	d.setShape(GradientDrawable.OVAL)
	d.setColor(color)
	return d
}

fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable {
	val d = GradientDrawable()
	d.setShape(GradientDrawable.RECTANGLE)
	d.setColor(color)
	d.setCornerRadius(radius)
	return d
}

/**
 * Example: density 2.0 gives a 24 px radius and, when speaking, a 4 px green stroke. At density
 * 0.2, round(0.4) is 0, and Math.max keeps the stroke at 1 px.
 */
fun createGroupParticipantBackground(speaking: Boolean, density: Float): GradientDrawable {
	val d = createRoundedDrawable(Color.rgb(49, 53, 55), Math.round(12 * density).toFloat())
	if (speaking == true) d.setStroke(Math.max(1, Math.round(2 * density)).toInt(), Color.rgb(0, 210, 106))
	return d
}

fun createVerticalGradientDrawable(startColor: Int, endColor: Int): GradientDrawable {
	val d = GradientDrawable()
	d.setShape(GradientDrawable.RECTANGLE)
	d.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM)
	// Builds the two-element array [startColor, endColor] that the TOP_BOTTOM orientation draws
	// from top to bottom.
	d.setColors(IntArray(2){ i -> (if (i == 0) startColor else endColor).toInt() })
	return d
}

/**
 * On API 30 and above, it takes the top of the combined status-bar and display-cutout insets. Root
 * insets are null before the decor view is attached. In that case, or below API 30, it falls back
 * to the system status_bar_height dimension, and returns 0 when that resource is absent.
 */
fun systemBarInsetTop(activity: Activity): Int {
	try {
		if (Build.VERSION.SDK_INT >= 30) {
			val insets = activity.getWindow().getDecorView().getRootWindowInsets()
			if (insets != null) {
				return insets.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()).top
			}
		}
	} catch (insetError: Throwable) {
		Log.d(LOG_TAG, "call_inset_top_failed " + errorMessage(insetError))
	}
	val resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
	if (resId > 0) {
		return activity.getResources().getDimensionPixelSize(resId)
	}
	return 0
}

/**
 * Mirrors systemBarInsetTop, using navigation-bar and cutout insets and the navigation_bar_height
 * dimension.
 */
fun systemBarInsetBottom(activity: Activity): Int {
	try {
		if (Build.VERSION.SDK_INT >= 30) {
			val insets = activity.getWindow().getDecorView().getRootWindowInsets()
			if (insets != null) {
				return insets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()).bottom
			}
		}
	} catch (insetError: Throwable) {
		Log.d(LOG_TAG, "call_inset_bottom_failed " + errorMessage(insetError))
	}
	val resId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android")
	if (resId > 0) {
		return activity.getResources().getDimensionPixelSize(resId)
	}
	return 0
}

// Remote avatars are not loaded here; local paths are tried as files first, then as app assets.
fun readAvatarBitmap(activity: Activity, avatar: String): Bitmap? {
	if (avatar == "") {
		return null
	}
	if (numberEquals(avatar.indexOf("http://"), 0) || numberEquals(avatar.indexOf("https://"), 0)) {
		return null
	}
	var localPath = avatar
	try {
		if (numberEquals(localPath.indexOf("file://"), 0)) {
			localPath = localPath.substring(7)
		}
		val fileBitmap = BitmapFactory.decodeFile(localPath)
		if (fileBitmap != null) {
			return fileBitmap
		}
		Log.d(LOG_TAG, "peer_avatar_file_empty " + localPath)
	} catch (fileError: Throwable) {
		Log.d(LOG_TAG, "peer_avatar_file_failed " + errorMessage(fileError))
	}
	var assetPath = avatar
	try {
		if (numberEquals(assetPath.indexOf("file://"), 0)) {
			assetPath = assetPath.substring(7)
		}
		if (numberEquals(assetPath.indexOf("/"), 0)) {
			assetPath = assetPath.substring(1)
		}
		if (numberEquals(assetPath.indexOf("_www/"), 0)) {
			assetPath = assetPath.substring(5)
		}
		if (numberEquals(assetPath.indexOf("www/"), 0)) {
			assetPath = assetPath.substring(4)
		}
		val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
		val assetStream = activity.getAssets().open("apps/" + appId + "/www/" + assetPath)
		val assetBitmap = BitmapFactory.decodeStream(assetStream)
		assetStream.close()
		if (assetBitmap != null) {
			return assetBitmap
		}
		Log.d(LOG_TAG, "peer_avatar_asset_empty " + assetPath)
	} catch (assetError: Throwable) {
		Log.d(LOG_TAG, "peer_avatar_asset_failed " + errorMessage(assetError))
	}
	return null
}

fun readPeerAvatarBitmap(activity: Activity): Bitmap? {
	return readAvatarBitmap(activity, Global.overlayPeerAvatar)
}

/**
 * A decoded avatar becomes a center-cropped ImageView. Otherwise a TextView shows the first
 * character of the peer name, or of the localized "call" text when the name is empty. Clipping to
 * the oval background outline makes either view circular.
 */
fun createCallAvatarView(activity: Activity, density: Float): View {
	val bitmap = readPeerAvatarBitmap(activity)
	if (bitmap != null) {
		val image = ImageView(activity)
		image.setImageBitmap(bitmap)
		image.setScaleType(ImageView.ScaleType.CENTER_CROP)
		image.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
		image.setClipToOutline(true)
		return image
	}
	val avatar = TextView(activity)
	avatar.setText(if (Global.overlayPeerName.length > 0) Global.overlayPeerName.substring(0 as Number, 1 as Number) else localizedText("call").substring(0 as Number, 1 as Number))
	avatar.setTextColor(Color.WHITE)
	avatar.setTextSize(32f)
	avatar.setGravity(Gravity.CENTER)
	avatar.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
	avatar.setClipToOutline(true)
	return avatar
}

/**
 * The stroke is round(1.4 × density) with a minimum of 1: density 3 gives 4 px, and density 0.5
 * gives round(0.7) = 1. The alpha parameter affects only the white stroke; the fill keeps a fixed
 * alpha of 80.
 */
fun createSmallWindowOutline(activity: Activity, density: Float, alpha: Int): View {
	val outline = View(activity)
	val drawable = GradientDrawable()
	drawable.setShape(GradientDrawable.RECTANGLE)
	drawable.setColor(Color.argb(80, 25, 25, 28))
	var strokeWidth = Math.round(1.4 * density).toInt()
	if (strokeWidth < 1) strokeWidth = 1
	drawable.setStroke(strokeWidth, Color.argb(alpha, 255, 255, 255))
	drawable.setCornerRadius(Math.round(2 * density).toFloat())
	outline.setBackground(drawable)
	return outline
}
