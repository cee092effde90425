/*
 * JSON-object counterpart of the switch options; enabled falls back to false, and the callbacks
 * are untyped UTSCallback values.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallSwitchOptionsJSONObject : UTSJSONObject() {
    var enabled: Boolean = false // false: 切换为关闭, true: 切换为开启
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
