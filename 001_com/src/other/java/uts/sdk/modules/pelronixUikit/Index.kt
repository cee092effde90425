/*
 * Runs one system document picker at a time and reports its outcome to a single pending callback
 * as a JSON string. pickNativeFile stores the callback, registers an activity-result listener and
 * launches ACTION_OPEN_DOCUMENT. The listener matches the request code, then either hands the
 * returned Intent to PelroNixUniFilePickerBridge for an asynchronous copy or reports cancellation.
 * Once a pick is pending, its result goes through finishFilePicker, which clears the shared state
 * before calling back. Separate helpers remove a picked temporary file or copy picked media, and
 * ByJs variants adapt UTSCallback objects.
 */
package uts.sdk.modules.pelronixUikit

import android.app.Activity
import android.content.Intent
import com.pelronix.uikit.PelroNixUniFilePickerBridge
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

/**
 * Tags the picker launch so the activity-result listener ignores results from other activities.
 */
val filePickerRequestCode = 24117;

/**
 * Non-null only while a pick is in progress, so finishFilePicker knows which listener to
 * unregister.
 */
var activityResultListener: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null;

/**
 * A non-null value means a pick is busy, and a second pickNativeFile call is refused with
 * file_picker_busy.
 */
var pendingFilePicker: ((result: String) -> Unit)? = null;

fun finishFilePicker(result: String) {
    // State is cleared before the callback runs, so the callback can start a new pick without
    // hitting the busy check.
    val pending = pendingFilePicker;
    pendingFilePicker = null;
    if (activityResultListener != null) {
        UTSAndroid.offAppActivityResult(activityResultListener!!);
        activityResultListener = null;
    }
    pending?.invoke(result);
}

fun pickNativeFile(callback: (result: String) -> Unit) {
    if (pendingFilePicker != null) {
        callback("{\"ok\":false,\"code\":\"file_picker_busy\"}");
        return;
    }
    val uniActivity = UTSAndroid.getUniActivity();
    if (uniActivity == null) {
        callback("{\"ok\":false,\"code\":\"file_picker_activity_unavailable\"}");
        return;
    }
    // Set before launching, so any outcome, including a launch failure caught below, finds this
    // callback.
    pendingFilePicker = callback;
    activityResultListener = { requestCode: Int, resultCode: Int, data: Intent? ->
        if (requestCode == filePickerRequestCode) {
            // Any other result code or missing data is reported as cancelled.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val context = UTSAndroid.getAppContext();
                if (context == null) {
                    finishFilePicker("{\"ok\":false,\"code\":\"file_picker_context_unavailable\"}");
                } else {
                    // The bridge's result string is passed on unchanged as the final result.
                    PelroNixUniFilePickerBridge.copySelectionAsync(context, data) { result: String ->
                        finishFilePicker(result);
                    };
                }
            } else {
                finishFilePicker("{\"ok\":false,\"cancelled\":true,\"code\":\"file_picker_cancelled\"}");
            }
        }
    };
    // Registered before startActivityForResult, so a result cannot arrive while no listener is
    // attached.
    UTSAndroid.onAppActivityResult(activityResultListener!!);
    try {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        uniActivity.startActivityForResult(intent, filePickerRequestCode);
    } catch (error: Throwable) {
        // Routing the launch failure through finishFilePicker removes the listener and clears the
        // busy state.
        finishFilePicker("{\"ok\":false,\"code\":\"file_picker_open_failed\"}");
    }
}

fun removeNativePickedFile(path: String) {
    val context = UTSAndroid.getAppContext();
    // When no app context is available the file is not removed and nothing is reported.
    if (context != null) {
        PelroNixUniFilePickerBridge.removeTemporaryFile(context, path);
    }
}

fun copyNativePickedMedia(path: String, callback: (result: String) -> Unit) {
    val context = UTSAndroid.getAppContext();
    if (context == null) {
        callback("{\"ok\":false,\"code\":\"file_picker_context_unavailable\"}");
        return;
    }
    PelroNixUniFilePickerBridge.copyPickedMediaAsync(context, path) { result: String ->
        callback(result);
    };
}

// The JS callback keeps the Kotlin function it was first wrapped in and reuses it.
fun pickNativeFileByJs(callback: UTSCallback) {
    pickNativeFile(
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(result: String) {
                callback.invoke(result)
            }
            callback.fnJS
        }) as (result: String) -> Unit,
    );
}

fun removeNativePickedFileByJs(path: String) {
    removeNativePickedFile(path);
}

fun copyNativePickedMediaByJs(path: String, callback: UTSCallback) {
    copyNativePickedMedia(
        path,
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = fun(result: String) {
                callback.invoke(result)
            }
            callback.fnJS
        }) as (result: String) -> Unit,
    );
}
