/*
 * Options carrying a text message: text is required and marked @JsonNotNull, while success, fail
 * and complete are optional and receive an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallTextOptions(
    @JsonNotNull var text: String, // 文本信息内容
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null
) : UTSObject(), IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("XmLiveKitCallTextOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 66, 13)
    }
}
