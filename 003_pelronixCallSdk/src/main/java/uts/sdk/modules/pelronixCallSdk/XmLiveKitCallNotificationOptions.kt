/*
 * Holds the typed options for a call-notification request. Only callId is marked @JsonNotNull. The
 * three optional callbacks each take an XmLiveKitCallResult, and the source-map override links the
 * type to its UTS declaration.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallNotificationOptions (
	@JsonNotNull
	var callId: String,
	var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var complete: ((res: XmLiveKitCallResult) -> Unit)? = null
): UTSObject(), IUTSSourceMap {
	/**
	 * Returns the interface.uts position recorded for this declaration.
	 */
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("XmLiveKitCallNotificationOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 60, 13)
	}
}
