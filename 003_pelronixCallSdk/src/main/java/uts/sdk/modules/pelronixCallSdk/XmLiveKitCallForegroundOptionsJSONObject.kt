/*
 * Holds the foreground options as a UTSJSONObject with generic UTSCallback handlers. Because
 * callId is lateinit, reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallForegroundOptionsJSONObject : UTSJSONObject() {
	lateinit var callId: String
	var video: Boolean = false
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
