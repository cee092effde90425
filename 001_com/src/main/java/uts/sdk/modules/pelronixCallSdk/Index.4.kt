package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.app.Activity
import android.content.Context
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
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.indexOf
import io.dcloud.uts.replace
import io.dcloud.uts.substring
import io.livekit.android.room.Room
import java.io.File

private lateinit var CALL_ICON_DIR: String

private lateinit var FALLBACK_UNI_APP_ID: String

private lateinit var LOG_TAG: String

fun localizedPermissionDenied(permissionName: String): String {
  return localizedText("permission_denied").replace("%s", permissionName)
}

fun localizedGroupWaitingCount(count: Int): String {
  return localizedText("group_waiting_count").replace("%s", count.toString())
}

fun finishStart(
  options: XmLiveKitCallStartOptions,
  ok: Boolean,
  res: XmLiveKitCallResult,
  reportFailure: Boolean = true
) {
  // connect_failed is emitted before the caller's fail callback runs.
  if (!ok && reportFailure) {
    emitEvent("connect_failed", res.errMsg)
  }
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  // complete always runs last, after success or fail.
  options.complete?.invoke(res)
}

fun finishStartOnce(
  options: XmLiveKitCallStartOptions,
  generation: Int,
  ok: Boolean,
  res: XmLiveKitCallResult,
  reportFailure: Boolean = true
) {
  // Each start generation settles at most once, so a late connect result cannot fire callbacks
  // again after a cancel or an earlier failure. Settled generations are kept in the list and never
  // removed here.
  if (Global.settledStartGenerations.indexOf(generation) >= 0) {
    return
  }
  Global.settledStartGenerations.push(generation)
  finishStart(options, ok, res, reportFailure)
}

/**
 * Code 1017 with reportFailure false, so the fail and complete callbacks still run but no
 * connect_failed event is emitted.
 */
fun finishCancelledStart(options: XmLiveKitCallStartOptions, generation: Int) {
  finishStartOnce(
    options,
    generation,
    false,
    result(1017, localizedText("operation_cancelled"), "operation_cancelled"),
    false
  )
}

fun finishSwitch(options: XmLiveKitCallSwitchOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishSimple(options: XmLiveKitCallSimpleOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishText(options: XmLiveKitCallTextOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

fun finishOverlay(options: XmLiveKitCallOverlayOptions, ok: Boolean, res: XmLiveKitCallResult) {
  if (ok) {
    options.success?.invoke(res)
  } else {
    options.fail?.invoke(res)
  }
  options.complete?.invoke(res)
}

/**
 * Microphone permission is always required; camera only when needsCamera is set. With no activity
 * the callback gets false without any prompt.
 */
fun ensurePermission(needsCamera: Boolean, callback: (Boolean) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback(false)
    return
  }
  val missing = UTSArray<String>()
  if (ActivityCompat.checkSelfPermission(activity as Context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
    missing.push(Manifest.permission.RECORD_AUDIO)
  }
  if (needsCamera && ActivityCompat.checkSelfPermission(activity as Context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
    missing.push(Manifest.permission.CAMERA)
  }
  // When everything is already granted the callback runs right away and no system dialog is shown.
  if (missing.length == 0) {
    callback(true)
    return
  }
  UTSAndroid.requestSystemPermission(activity, missing, { allRight, _ ->
    callback(allRight)
  }, { _, _ ->
    callback(false)
  })
}

fun ensureCameraPermission(callback: (Boolean) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback(false)
    return
  }
  if (ActivityCompat.checkSelfPermission(activity as Context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
    callback(true)
    return
  }
  UTSAndroid.requestSystemPermission(activity, _uA(Manifest.permission.CAMERA), { allRight, _ ->
    callback(allRight)
  }, { _, _ ->
    callback(false)
  })
}

/**
 * Devices are matched by their exact name. Returns false when the room has no audio switch handler
 * or no matching device; speakerEnabled changes only when a device was actually selected.
 */
fun applySpeaker(room: Room, enabled: Boolean): Boolean {
  val handler = room.audioSwitchHandler
  if (handler == null) {
    Log.w(LOG_TAG, "livekit_audio_switch_unavailable")
    return false
  }
  val targetName = if (enabled) "Speakerphone" else "Earpiece"
  var fallback: AudioDevice? = null
  for (device in handler.availableAudioDevices) {
    if (device.name == targetName) {
      handler.selectDevice(device)
      Global.speakerEnabled = enabled
      return true
    }
    // When turning the speaker off without an earpiece, the first listed device that is not the
    // speakerphone is kept as the target.
    if (!enabled && device.name != "Speakerphone" && fallback == null) {
      fallback = device
    }
  }
  if (!enabled && fallback != null) {
    handler.selectDevice(fallback)
    Global.speakerEnabled = false
    return true
  }
  Log.w(LOG_TAG, "livekit_audio_device_missing $targetName")
  return false
}

/**
 * With no activity the action runs right away on the calling thread, not on the UI thread.
 */
fun runOnUiThread(action: () -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    action()
    return
  }
  activity.runOnUiThread {
    action()
  }
}

/**
 * Tries <external files parent>/apps/<appId>/www/<CALL_ICON_DIR><icon> first, then the same
 * relative path inside the APK assets. The app id falls back to FALLBACK_UNI_APP_ID when
 * overlayAppId is empty.
 */
fun readCallIconBitmap(activity: Activity, iconName: String): Bitmap? {
  val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
  try {
    val extFiles = activity.getExternalFilesDir(null)
    val dataDir = extFiles?.getParentFile()
    if (dataDir != null) {
      val path = File(
        File(File(File(dataDir, "apps"), appId), "www"),
        CALL_ICON_DIR + iconName
      ).absolutePath
      val bitmap = BitmapFactory.decodeFile(path)
      if (bitmap != null) {
        return bitmap
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_icon_external_failed $iconName ${errorMessage(err)}")
  }
  try {
    val path = "apps/$appId/www/${CALL_ICON_DIR}$iconName"
    val stream = activity.getAssets().open(path)
    val bitmap = BitmapFactory.decodeStream(stream)
    stream.close()
    if (bitmap != null) {
      return bitmap
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_icon_asset_failed $iconName ${errorMessage(err)}")
  }
  Log.d(LOG_TAG, "call_icon_missing $iconName")
  return null
}

fun setCallIcon(activity: Activity, iconView: ImageView?, iconName: String): Boolean {
  if (iconView == null) {
    return false
  }
  val bitmap = readCallIconBitmap(activity, iconName)
  // A null bitmap is still set so a previous icon is cleared; background and padding are reset
  // only when an icon was found.
  iconView.setImageBitmap(bitmap)
  if (bitmap != null) {
    iconView.setBackgroundColor(Color.TRANSPARENT)
    iconView.setPadding(0, 0, 0, 0)
    return true
  }
  return false
}

fun createCircleDrawable(color: Int): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.OVAL)
  drawable.setColor(color)
  return drawable
}

fun createRoundedDrawable(color: Int, radius: Float): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setColor(color)
  drawable.setCornerRadius(radius)
  return drawable
}

fun createGroupParticipantBackground(speaking: Boolean, density: Float): GradientDrawable {
  // Corner radius is 12 dp and the speaking border is 2 dp, at least 1 px; at density 2.75 that
  // gives 33 px and round(5.5) = 6 px.
  val drawable = createRoundedDrawable(Color.rgb(49, 53, 55), io.dcloud.uts.Math.round(12 * density).toFloat())
  if (speaking) {
    val borderWidth = io.dcloud.uts.Math.max(1, io.dcloud.uts.Math.round(2 * density))
    val borderColor = Color.rgb(0, 210, 106)
    drawable.setStroke(borderWidth.toInt(), borderColor)
  }
  return drawable
}

fun createVerticalGradientDrawable(startColor: Int, endColor: Int): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM)
  drawable.setColors(intArrayOf(startColor, endColor))
  return drawable
}

fun systemBarInsetTop(activity: Activity): Int {
  try {
    // rootWindowInsets is null until the decor view is attached; then, and below API 30, the
    // status_bar_height dimen is used instead, or 0 if the platform lacks it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val insets = activity.getWindow().decorView.rootWindowInsets
      if (insets != null) {
        return insets.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()).top
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_inset_top_failed ${errorMessage(err)}")
  }
  val resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return activity.getResources().getDimensionPixelSize(resourceId)
  }
  return 0
}

fun systemBarInsetBottom(activity: Activity): Int {
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val insets = activity.getWindow().decorView.rootWindowInsets
      if (insets != null) {
        return insets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()).bottom
      }
    }
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "call_inset_bottom_failed ${errorMessage(err)}")
  }
  // Same fallback as the top inset, using navigation_bar_height.
  val resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android")
  if (resourceId > 0) {
    return activity.getResources().getDimensionPixelSize(resourceId)
  }
  return 0
}

fun readAvatarBitmap(activity: Activity, avatar: String): Bitmap? {
  if (avatar == "") {
    return null
  }
  // Remote URLs are not fetched here; the caller gets null and the text avatar is shown.
  if (avatar.indexOf("http://") == 0 || avatar.indexOf("https://") == 0) {
    return null
  }
  try {
    var path = avatar
    if (path.indexOf("file://") == 0) {
      path = path.substring(7)
    }
    val bitmap = BitmapFactory.decodeFile(path)
    if (bitmap != null) {
      return bitmap
    }
    Log.d(LOG_TAG, "peer_avatar_file_empty $path")
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "peer_avatar_file_failed ${errorMessage(err)}")
  }
  try {
    var path = avatar
    if (path.indexOf("file://") == 0) {
      path = path.substring(7)
    }
    // Prefixes are stripped in this order, so "/_www/static/a.png" becomes "static/a.png" and is
    // read from apps/<appId>/www/static/a.png in the assets.
    if (path.indexOf("/") == 0) {
      path = path.substring(1)
    }
    if (path.indexOf("_www/") == 0) {
      path = path.substring(5)
    }
    if (path.indexOf("www/") == 0) {
      path = path.substring(4)
    }
    val appId = if (Global.overlayAppId != "") Global.overlayAppId else FALLBACK_UNI_APP_ID
    val assetPath = "apps/$appId/www/$path"
    val stream = activity.getAssets().open(assetPath)
    val bitmap = BitmapFactory.decodeStream(stream)
    stream.close()
    if (bitmap != null) {
      return bitmap
    }
    Log.d(LOG_TAG, "peer_avatar_asset_empty $path")
  } catch (err: Throwable) {
    Log.d(LOG_TAG, "peer_avatar_asset_failed ${errorMessage(err)}")
  }
  return null
}

fun readPeerAvatarBitmap(activity: Activity): Bitmap? {
  return readAvatarBitmap(activity, Global.overlayPeerAvatar)
}

fun createCallAvatarView(activity: Activity, density: Float): View {
  val bitmap = readPeerAvatarBitmap(activity)
  if (bitmap != null) {
    val imageView = ImageView(activity)
    imageView.setImageBitmap(bitmap)
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
    imageView.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
    imageView.setClipToOutline(true)
    return imageView
  }
  val textView = TextView(activity)
  // Without an avatar image, the first character of the peer name is shown, or of the localized
  // "call" text when the name is empty.
  textView.setText(if (Global.overlayPeerName.length > 0) Global.overlayPeerName.substring(0, 1) else localizedText("call").substring(0, 1))
  textView.setTextColor(Color.WHITE)
  textView.setTextSize(32.0f)
  textView.setGravity(Gravity.CENTER)
  textView.setBackground(createCircleDrawable(Color.argb(180, 55, 62, 72)))
  textView.setClipToOutline(true)
  return textView
}

fun createSmallWindowOutline(activity: Activity, density: Float, alpha: Int): View {
  val outline = View(activity)
  val drawable = GradientDrawable()
  drawable.setShape(GradientDrawable.RECTANGLE)
  drawable.setColor(Color.argb(80, 25, 25, 28))
  // The border is round(1.4 × density) px, at least 1 px: density 2 gives round(2.8) = 3 px,
  // density 0.5 gives 1 px. The alpha argument only affects the white border.
  val borderWidth = io.dcloud.uts.Math.round(density * 1.4).toInt()
  drawable.setStroke(if (borderWidth < 1) 1 else borderWidth, Color.argb(alpha, 255, 255, 255))
  drawable.setCornerRadius(io.dcloud.uts.Math.round(2 * density).toFloat())
  outline.setBackground(drawable)
  return outline
}
