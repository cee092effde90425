/*
 * Holds the typed options for a call-foreground request: a required call id, a video flag that
 * defaults to false, and optional success, fail and complete callbacks that each receive an
 * XmLiveKitCallResult. It extends UTSObject and implements IUTSSourceMap.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallForegroundOptions (
	@JsonNotNull
	var callId: String,
	@JsonNotNull
	var video: Boolean = false,
	var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
): UTSObject(), IUTSSourceMap {
	/**
	 * Points the runtime back to where this type is declared in interface.uts.
	 */
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("XmLiveKitCallForegroundOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 53, 13)
	}
}
