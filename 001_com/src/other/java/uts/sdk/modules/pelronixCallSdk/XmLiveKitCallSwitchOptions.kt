/*
 * Holds one enabled flag, false by default, plus optional success, fail and complete callbacks
 * receiving an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class XmLiveKitCallSwitchOptions(
    @JsonNotNull var enabled: Boolean = false,
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
) : UTSObject() {}
