/*
 * Carries a required call identifier plus optional success, fail and complete callbacks, each
 * receiving an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class XmLiveKitCallNotificationOptions(
    @JsonNotNull var callId: String,
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
) : UTSObject() {}
