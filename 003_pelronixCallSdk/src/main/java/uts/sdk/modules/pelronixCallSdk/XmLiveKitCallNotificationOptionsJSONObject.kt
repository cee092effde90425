/*
 * Holds the notification options as a JSON-object form with a lateinit callId and nullable
 * UTSCallback handlers.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallNotificationOptionsJSONObject : UTSJSONObject() {
	lateinit var callId: String
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
