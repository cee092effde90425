/*
 * Gathers the required inputs for starting a call: call id, liveKitUrl, token, room name, user id,
 * user name and mode.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * isCaller and cameraEnabled default to false; the three callbacks default to null and each
 * receives an XmLiveKitCallResult.
 */
open class XmLiveKitCallStartOptions(
    @JsonNotNull var callId: String,
    @JsonNotNull var liveKitUrl: String,
    @JsonNotNull var token: String,
    @JsonNotNull var roomName: String,
    @JsonNotNull var userId: String,
    @JsonNotNull var userName: String,
    @JsonNotNull var mode: Number,
    @JsonNotNull var isCaller: Boolean = false,
    @JsonNotNull var cameraEnabled: Boolean = false,
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
) : UTSObject() {}
