package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback

/**
 * Each of these must be assigned before its ByJs wrapper runs. Reading an unassigned lateinit
 * property throws UninitializedPropertyAccessException.
 */
private lateinit var isLiveKitCallAvailable: () -> Boolean
private lateinit var bringLiveKitCallToForeground: (options: XmLiveKitCallForegroundOptions) -> Unit
private lateinit var dismissLiveKitIncomingCallNotification: (options: XmLiveKitCallNotificationOptions) -> Unit
private lateinit var canUseLiveKitIncomingFullScreenIntent: () -> Boolean
private lateinit var openLiveKitIncomingFullScreenIntentSettings: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var requestLiveKitCallPermission: (options: XmLiveKitCallPermissionOptions) -> Unit
private lateinit var startLiveKitCall: (options: XmLiveKitCallStartOptions) -> Unit
private lateinit var onLiveKitCallEvent: (callback: (event: XmLiveKitCallEvent) -> Unit) -> Unit
private lateinit var offLiveKitCallEvent: () -> Unit
private lateinit var showLiveKitCallOverlay: (options: XmLiveKitCallOverlayOptions) -> Unit
private lateinit var updateLiveKitCallOverlay: (options: XmLiveKitCallOverlayOptions) -> Unit
private lateinit var hideLiveKitCallOverlay: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var hangupLiveKitCall: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var syncLiveKitVideoRenderers: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var swapLiveKitVideoPane: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var hideLiveKitVideoRenderers: (options: XmLiveKitCallSimpleOptions) -> Unit
private lateinit var setLiveKitCallDurationText: (options: XmLiveKitCallTextOptions) -> Unit
private lateinit var setLiveKitCameraEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit
private lateinit var setLiveKitMicrophoneEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit
private lateinit var setLiveKitSpeakerEnabled: (options: XmLiveKitCallSwitchOptions) -> Unit
/**
 * Code outside this file can read and call this property, but only this file can assign it.
 */
lateinit var switchLiveKitCamera: (options: XmLiveKitCallSimpleOptions) -> Unit
    private set

/**
 * Returns synchronously to JS, unlike the callback-based bridges below.
 */
fun isLiveKitCallAvailableByJs(): Boolean {
    return isLiveKitCallAvailable()
}

/**
 * A null success, fail or complete from JS becomes a no-op through the safe call. The native side
 * always receives three non-null callbacks.
 */
fun bringLiveKitCallToForegroundByJs(option: XmLiveKitCallForegroundOptionsJSONObject) {
    bringLiveKitCallToForeground(XmLiveKitCallForegroundOptions(
        option.callId,
        option.video,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun dismissLiveKitIncomingCallNotificationByJs(option: XmLiveKitCallNotificationOptionsJSONObject) {
    dismissLiveKitIncomingCallNotification(XmLiveKitCallNotificationOptions(
        option.callId,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun canUseLiveKitIncomingFullScreenIntentByJs(): Boolean {
    return canUseLiveKitIncomingFullScreenIntent()
}

fun openLiveKitIncomingFullScreenIntentSettingsByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    openLiveKitIncomingFullScreenIntentSettings(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun requestLiveKitCallPermissionByJs(option: XmLiveKitCallPermissionOptionsJSONObject) {
    requestLiveKitCallPermission(XmLiveKitCallPermissionOptions(
        option.video,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

/**
 * Arguments are positional, so they must follow the constructor's parameter order. If two adjacent
 * Boolean or String parameters are swapped in the options class, values move silently with no
 * compile error.
 */
fun startLiveKitCallByJs(option: XmLiveKitCallStartOptionsJSONObject) {
    startLiveKitCall(XmLiveKitCallStartOptions(
        option.callId,
        option.liveKitUrl,
        option.token,
        option.roomName,
        option.userId,
        option.userName,
        option.mode,
        option.isCaller,
        option.cameraEnabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

/**
 * Registering the same UTSCallback again passes the same function object, not a new lambda on each
 * call.
 */
fun onLiveKitCallEventByJs(callback: UTSCallback) {
    // Reuse the wrapper cached on the callback, creating it on first use
    onLiveKitCallEvent((if (callback.fnJS != null) {
        callback.fnJS
    } else {
        // The wrapper is stored on the callback before it is returned, so the next registration
        // takes the cached branch.
        callback.fnJS = fun(event: XmLiveKitCallEvent) {
            callback(event)
        }
        callback.fnJS
    }) as (event: XmLiveKitCallEvent) -> Unit)
}

fun offLiveKitCallEventByJs(){
    offLiveKitCallEvent()
}

/**
 * There are sixteen positional fields ahead of the three callbacks, and they must match
 * XmLiveKitCallOverlayOptions exactly. This field list must stay identical in
 * updateLiveKitCallOverlayByJs.
 */
fun showLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    showLiveKitCallOverlay(XmLiveKitCallOverlayOptions(
        option.callId,
        option.appId,
        option.mode,
        option.scope,
        option.isCaller,
        option.status,
        option.peerName,
        option.peerAvatar,
        option.groupName,
        option.participantsJson,
        option.canInvite,
        option.durationText,
        option.cameraEnabled,
        option.microphoneEnabled,
        option.speakerEnabled,
        option.locale,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

/**
 * This mirrors showLiveKitCallOverlayByJs field for field. The two differ only in the function
 * they delegate to.
 */
fun updateLiveKitCallOverlayByJs(option: XmLiveKitCallOverlayOptionsJSONObject) {
    updateLiveKitCallOverlay(XmLiveKitCallOverlayOptions(
        option.callId,
        option.appId,
        option.mode,
        option.scope,
        option.isCaller,
        option.status,
        option.peerName,
        option.peerAvatar,
        option.groupName,
        option.participantsJson,
        option.canInvite,
        option.durationText,
        option.cameraEnabled,
        option.microphoneEnabled,
        option.speakerEnabled,
        option.locale,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hideLiveKitCallOverlayByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hideLiveKitCallOverlay(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hangupLiveKitCallByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hangupLiveKitCall(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun syncLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    syncLiveKitVideoRenderers(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun swapLiveKitVideoPaneByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    swapLiveKitVideoPane(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun hideLiveKitVideoRenderersByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    hideLiveKitVideoRenderers(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitCallDurationTextByJs(option: XmLiveKitCallTextOptionsJSONObject) {
    setLiveKitCallDurationText(XmLiveKitCallTextOptions(
        option.text,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitCameraEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitCameraEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitMicrophoneEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitMicrophoneEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun setLiveKitSpeakerEnabledByJs(option: XmLiveKitCallSwitchOptionsJSONObject) {
    setLiveKitSpeakerEnabled(XmLiveKitCallSwitchOptions(
        option.enabled,
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

fun switchLiveKitCameraByJs(option: XmLiveKitCallSimpleOptionsJSONObject) {
    switchLiveKitCamera(XmLiveKitCallSimpleOptions(
        { result ->
            option.success?.invoke(result)
        },
        { result ->
            option.fail?.invoke(result)
        },
        { result ->
            option.complete?.invoke(result)
        }
    ))
}

/**
 * Only null falls back. An empty or blank value is returned unchanged, e.g.
 * optionalOverlayText(null, "Call") gives "Call", while optionalOverlayText(" ", "Call") gives "
 * ".
 */
fun optionalOverlayText(value: String?, fallback: String): String {
    return value ?: fallback
}
