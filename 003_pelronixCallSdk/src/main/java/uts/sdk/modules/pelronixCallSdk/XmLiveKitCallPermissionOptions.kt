/*
 * Holds the typed options for a permission request, carrying only a video flag that defaults to
 * false and three optional callbacks that each take an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallPermissionOptions (
	@JsonNotNull
	var video: Boolean = false,
	var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
	var complete: ((res: XmLiveKitCallResult) -> Unit)? = null
): UTSObject(), IUTSSourceMap {
	/**
	 * Returns the recorded interface.uts position of this declaration.
	 */
	override fun `__$getOriginalPosition`(): UTSSourceMapPosition {
		return UTSSourceMapPosition("XmLiveKitCallPermissionOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 42, 13)
	}
}
