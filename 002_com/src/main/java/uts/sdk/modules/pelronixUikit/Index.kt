/*
 * Launches the Android document picker from a UTS module and returns the chosen file, as copied by
 * PelroNixUniFilePickerBridge, as a JSON string. Module-level state holds at most one pending
 * callback and its activity-result listener. pickNativeFile sets both, registers the listener and
 * then starts ACTION_OPEN_DOCUMENT, and its listener and launch error path end in
 * finishFilePicker, which clears the state and unregisters before invoking the callback. The ByJs
 * functions wrap a UTSCallback as a Kotlin function, and the remove and copy helpers forward to
 * the bridge with the app context.
 */
package uts.sdk.modules.pelronixUikit

import android.app.Activity
import android.content.Intent
import com.pelronix.uikit.PelroNixUniFilePickerBridge
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * The listener uses this code to pick out the picker's result and ignores all other activity
 * results while staying registered.
 */
val filePickerRequestCode = 24_117

var activityResultListener: ((Int, Int, Intent?) -> Unit)? = null

var pendingFilePicker: ((String) -> Unit)? = null

fun finishFilePicker(result: String) {
  // The callback is taken and the state is cleared before it runs, so the callback can start a new
  // pick without getting file_picker_busy.
  val callback = pendingFilePicker
  pendingFilePicker = null
  if (activityResultListener != null) UTSAndroid.offAppActivityResult(
    activityResultListener!!,
  )
  activityResultListener = null
  callback?.invoke(result)
}

fun pickNativeFile(callback: (String) -> Unit) {
  // A second request made while one is pending is refused at once, and the first request is left
  // untouched.
  if (pendingFilePicker != null) {
    callback("{\"ok\":false,\"code\":\"file_picker_busy\"}")
    return
  }
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback("{\"ok\":false,\"code\":\"file_picker_activity_unavailable\"}")
    return
  }
  pendingFilePicker = callback
  activityResultListener = { requestCode, resultCode, data ->
    if (requestCode == filePickerRequestCode) {
      // A RESULT_OK with no data is reported as cancelled, the same as a back-out.
      if (resultCode == Activity.RESULT_OK && data != null) {
        val context = UTSAndroid.getAppContext()
        if (context == null) {
          finishFilePicker("{\"ok\":false,\"code\":\"file_picker_context_unavailable\"}")
        } else {
          PelroNixUniFilePickerBridge.copySelectionAsync(context, data) { result: String ->
            finishFilePicker(result)
          }
        }
      } else {
        finishFilePicker("{\"ok\":false,\"cancelled\":true,\"code\":\"file_picker_cancelled\"}")
      }
    }
  }
  // The listener is registered before launching so that the result cannot arrive with nobody
  // listening.
  UTSAndroid.onAppActivityResult(activityResultListener!!)
  try {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // This asks for a grant that copySelection can then try to persist.
      addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    activity.startActivityForResult(intent, filePickerRequestCode)
  } catch (_: Throwable) {
    // If launching throws, finishFilePicker unregisters the listener and clears the pending state,
    // so later picks are not blocked.
    finishFilePicker("{\"ok\":false,\"code\":\"file_picker_open_failed\"}")
  }
}

fun removeNativePickedFile(path: String) {
  val context = UTSAndroid.getAppContext()
  // With no app context, nothing is deleted and no error is reported.
  if (context != null) PelroNixUniFilePickerBridge.removeTemporaryFile(context, path)
}

fun copyNativePickedMedia(path: String, callback: (String) -> Unit) {
  val context = UTSAndroid.getAppContext() ?: run {
    callback("{\"ok\":false,\"code\":\"file_picker_context_unavailable\"}")
    return
  }
  PelroNixUniFilePickerBridge.copyPickedMediaAsync(context, path) { result: String ->
    callback(result)
  }
}

fun pickNativeFileByJs(callback: UTSCallback) {
  // The wrapper is stored on the callback so that later calls with the same UTSCallback reuse it.
  if (callback.fnJS == null) {
    callback.fnJS = { result: String ->
      callback.invoke(result)
    }
  }
  pickNativeFile(callback.fnJS as (String) -> Unit)
}

fun removeNativePickedFileByJs(path: String) {
  removeNativePickedFile(path)
}

fun copyNativePickedMediaByJs(path: String, callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = { result: String ->
      callback.invoke(result)
    }
  }
  copyNativePickedMedia(path, callback.fnJS as (String) -> Unit)
}
