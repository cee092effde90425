/*
 * Converts JS-side option objects into the native option types and passes them to handlers stored
 * elsewhere in the module, so each function here only repackages data and makes one call. Every
 * function except the event pair builds a fresh options object per call, copying plain fields
 * across and wrapping the JS success, fail and complete callbacks in Kotlin lambdas. Which
 * callback fires, and with what result, is decided by the handler that receives the options, not
 * here. The event pair registers and removes a listener through onLiveKitCallEvent and
 * offLiveKitCallEvent.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback

// This file shows part of the Index module: the top-level LiveKit call bridge. It holds the
// functions that forward JS call options to the stored call handlers, wiring each
// option's success, fail and complete callbacks to the result.

/** JS 直接调用：注册 LiveKit 通话界面事件监听。 */
fun onLiveKitCallEventByJs(type: String, callback: UTSCallback) {
    // The UTSCallback is captured by this lambda, and each XmLiveKitCallEvent the handler delivers
    // is passed to it unchanged; the type string is forwarded as given, so any filtering by type
    // happens inside onLiveKitCallEvent.
    onLiveKitCallEvent(type, fun(event: XmLiveKitCallEvent) {
        callback.invoke(event)
    })
}

/** JS 直接调用：取消 LiveKit 通话界面事件监听。 */
fun offLiveKitCallEventByJs() {
    // Neither a type nor a callback is passed, so this call cannot single out one registration
    // made through onLiveKitCallEventByJs.
    offLiveKitCallEvent.invoke()
}

/** JS 直接调用：显示自绘音视频通话界面。 */
fun showLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    // Fields are copied one by one by name. Each callback is wrapped with a safe call, so a JS
    // option that omits success, fail or complete is skipped when the handler fires it rather than
    // throwing on null.
    showLiveKitCallOverlay.invoke(XmLiveKitCallOverlayOptions(
        callId = option.callId,
        appId = option.appId,
        mode = option.mode,
        scope = option.scope,
        isCaller = option.isCaller,
        status = option.status,
        peerName = option.peerName,
        peerAvatar = option.peerAvatar,
        groupName = option.groupName,
        participantsJson = option.participantsJson,
        canInvite = option.canInvite,
        durationText = option.durationText,
        cameraEnabled = option.cameraEnabled,
        microphoneEnabled = option.microphoneEnabled,
        speakerEnabled = option.speakerEnabled,
        locale = option.locale,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：更新自绘音视频通话界面状态。 */
fun updateLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    // This builds exactly the same field list as showLiveKitCallOverlayByJs. A field added to
    // XmLiveKitCallOverlayOptions has to be copied in both places, or updates will not carry it.
    updateLiveKitCallOverlay.invoke(XmLiveKitCallOverlayOptions(
        callId = option.callId,
        appId = option.appId,
        mode = option.mode,
        scope = option.scope,
        isCaller = option.isCaller,
        status = option.status,
        peerName = option.peerName,
        peerAvatar = option.peerAvatar,
        groupName = option.groupName,
        participantsJson = option.participantsJson,
        canInvite = option.canInvite,
        durationText = option.durationText,
        cameraEnabled = option.cameraEnabled,
        microphoneEnabled = option.microphoneEnabled,
        speakerEnabled = option.speakerEnabled,
        locale = option.locale,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：隐藏自绘音视频通话界面。 */
fun hideLiveKitCallOverlayByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    // Simple options hold only the three callbacks. The hide, hangup, sync, swap, hide-renderer
    // and switch-camera functions all share this shape and differ only in which stored handler
    // receives it.
    hideLiveKitCallOverlay.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：通过原生侧结束当前媒体 Room。 */
fun hangupLiveKitCallByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    // Ending the media Room is done entirely by the stored hangupLiveKitCall handler; the JS side
    // learns the outcome only through the wrapped callbacks.
    hangupLiveKitCall.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：把原生 SurfaceViewRenderer 同步到视频位置。 */
fun syncLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    syncLiveKitVideoRenderers.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：切换主小视频显示状态。 */
fun swapLiveKitVideoPaneByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    swapLiveKitVideoPane.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：隐藏原生 SurfaceViewRenderer。 */
fun hideLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hideLiveKitVideoRenderers.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：更新通话时长文本。 */
fun setLiveKitCallDurationTextByJs(option: XmLiveKitCallTextOptionsJSONObject) {
    // The text is forwarded as is, with no formatting or empty check, so whatever string JS sends
    // is what the handler receives.
    setLiveKitCallDurationText.invoke(XmLiveKitCallTextOptions(
        text = option.text,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：设置摄像头开关。 */
fun setLiveKitCameraEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    // The enabled flag is passed straight through; the camera, microphone and speaker setters
    // follow the same pattern with their own stored handler.
    setLiveKitCameraEnabled.invoke(XmLiveKitCallSwitchOptions(
        enabled = option.enabled,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：设置麦克风开关。 */
fun setLiveKitMicrophoneEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitMicrophoneEnabled.invoke(XmLiveKitCallSwitchOptions(
        enabled = option.enabled,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：设置扬声器开关。 */
fun setLiveKitSpeakerEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitSpeakerEnabled.invoke(XmLiveKitCallSwitchOptions(
        enabled = option.enabled,
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}

/** JS 直接调用：通过原生侧切换前后摄像头。 */
fun switchLiveKitCameraByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    // No camera choice is passed in, so selecting the front or back camera is left to the
    // switchLiveKitCamera handler.
    switchLiveKitCamera.invoke(XmLiveKitCallSimpleOptions(
        success = { res -> option.success?.invoke(res) },
        fail = { res -> option.fail?.invoke(res) },
        complete = { res -> option.complete?.invoke(res) },
    ))
}
