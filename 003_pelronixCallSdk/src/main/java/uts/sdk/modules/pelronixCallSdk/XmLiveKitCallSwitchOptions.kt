/*
 * Options for turning a feature on or off. enabled defaults to false, so leaving it out asks for
 * the off state. The optional success, fail and complete callbacks each take an
 * XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallSwitchOptions(
    @JsonNotNull var enabled: Boolean = false, // false: 切换为关闭, true: 切换为开启
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null
) : UTSObject(), IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("XmLiveKitCallSwitchOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 36, 13)
    }
}
