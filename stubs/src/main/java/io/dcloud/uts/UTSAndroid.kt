// Stand-in for the uni-app x host runtime's UTSAndroid: it keeps the app context (set by
// DCloudApplication) and the current activity (set by WebAppActivity), relays activity results to
// onAppActivityResult listeners and answers permission requests from the real grant state.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
    private var context: Context? = null
    private var activity: Activity? = null
    private val activityResultListeners = CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()

    val appContext: Context?
        @JvmName("appContextProperty") get() = context

    fun getAppContext(): Context? = context

    val uniActivity: Activity?
        @JvmName("uniActivityProperty") get() = activity

    fun getUniActivity(): Activity? = activity

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    fun offAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        activityResultListeners.remove(listener)
    }

    /** Calls success with the full list when every permission is held, otherwise fail with the missing ones. */
    fun requestSystemPermission(
        context: Context,
        permissions: List<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit,
    ) {
        val missing = UTSArray<String>()
        permissions.filterTo(missing) { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) success(true, UTSArray(permissions)) else fail(false, missing)
    }

    internal fun applicationCreated(application: Context) {
        context = application
    }

    internal fun activityShown(current: Activity) {
        activity = current
    }

    internal fun activityDestroyed(destroyed: Activity) {
        if (activity === destroyed) activity = null
    }

    internal fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.forEach { it(requestCode, resultCode, data) }
    }
}
