/*
 * Carries only optional success, fail and complete callbacks, each defaulting to null and
 * receiving an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSObject

open class XmLiveKitCallSimpleOptions(
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
) : UTSObject() {}
