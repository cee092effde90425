/*
 * JSON-object form of the text options; text is lateinit, so reading it before it is assigned
 * throws.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallTextOptionsJSONObject : UTSJSONObject() {
    lateinit var text: String // 文本信息内容
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
