/*
 * Carries the result handed to every success, fail and complete callback: a numeric errCode, a
 * message and a status string, all marked @JsonNotNull.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallResult(
    @JsonNotNull var errCode: Number,
    @JsonNotNull var errMsg: String,
    @JsonNotNull var status: String
) : UTSObject(), IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("XmLiveKitCallResult", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 1, 13)
    }
}
