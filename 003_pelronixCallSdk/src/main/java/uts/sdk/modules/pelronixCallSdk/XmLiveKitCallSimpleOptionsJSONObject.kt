/*
 * JSON-object form of the callback-only options, with untyped UTSCallback fields that default to
 * null.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallSimpleOptionsJSONObject : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
