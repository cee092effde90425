package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallStartOptionsJSONObject : UTSJSONObject() {
    /**
     * The seven lateinit fields down to mode throw UninitializedPropertyAccessException if read
     * before they are assigned.
     */
    lateinit var callId: String       // 唯一呼叫 ID
    lateinit var liveKitUrl: String   // LiveKit 服务器 URL
    lateinit var token: String        // 用户的访问令牌
    lateinit var roomName: String     // 房间名称
    lateinit var userId: String       // 用户 ID
    lateinit var userName: String     // 用户名称
    lateinit var mode: Number         // 呼叫模式
    /**
     * Same false defaults as XmLiveKitCallStartOptions.
     */
    var isCaller: Boolean = false     // 是否是呼叫发起者
    var cameraEnabled: Boolean = false // 摄像头初始状态 (视频呼叫)
    var success: UTSCallback? = null  // 成功回调
    var fail: UTSCallback? = null     // 失败回调
    var complete: UTSCallback? = null // 完成回调
}
