/*
 * Options holding only callbacks: success, fail and complete each receive an XmLiveKitCallResult
 * and default to null, so a caller may omit any of them.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallSimpleOptions(
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null
) : UTSObject(), IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("XmLiveKitCallSimpleOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 48, 13)
    }
}
