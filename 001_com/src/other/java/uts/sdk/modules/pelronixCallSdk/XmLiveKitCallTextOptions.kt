/*
 * Options object carrying a text string plus optional success, fail and complete callbacks, each
 * receiving an XmLiveKitCallResult.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class XmLiveKitCallTextOptions(
    @JsonNotNull
    open var text: String,
    open var success: ((result: XmLiveKitCallResult) -> Unit)? = null,
    open var fail: ((result: XmLiveKitCallResult) -> Unit)? = null,
    open var complete: ((result: XmLiveKitCallResult) -> Unit)? = null
) : UTSObject()
