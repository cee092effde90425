/*
 * Describes how to start a LiveKit call. The server URL, access token, room, user identity and
 * mode are required and marked @JsonNotNull. isCaller and cameraEnabled default to false, and the
 * three callbacks default to null. Each callback receives an XmLiveKitCallResult. The type only
 * stores these values and does not check them.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

// 原生 LiveKit SDK 集成选项
open class XmLiveKitCallStartOptions(
    @JsonNotNull var callId: String,          // 唯一呼叫 ID
    @JsonNotNull var liveKitUrl: String,      // LiveKit 服务器 URL
    @JsonNotNull var token: String,           // 用户的访问令牌
    @JsonNotNull var roomName: String,        // 房间名称
    @JsonNotNull var userId: String,          // 用户 ID
    @JsonNotNull var userName: String,        // 用户名称
    @JsonNotNull var mode: Number,            // 呼叫模式
    @JsonNotNull var isCaller: Boolean = false,    // 是否是呼叫发起者
    @JsonNotNull var cameraEnabled: Boolean = false, // 摄像头初始状态 (视频呼叫)
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null, // 成功回调
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,    // 失败回调
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null // 完成回调
) : UTSObject(), IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("XmLiveKitCallStartOptions", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 22, 13)
    }
}
