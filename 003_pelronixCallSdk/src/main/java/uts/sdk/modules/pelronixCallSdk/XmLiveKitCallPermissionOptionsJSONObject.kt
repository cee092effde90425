/*
 * Holds the permission options as a JSON-object form, with video defaulting to false and nullable
 * UTSCallback handlers.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallPermissionOptionsJSONObject : UTSJSONObject() {
	var video: Boolean = false
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
