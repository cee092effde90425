package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSAndroid

val LOG_TAG = "XmLiveKitCall"
val FALLBACK_UNI_APP_ID = "__UNI__IM4SDK"
val CALL_ICON_DIR = "static/call/"

val isLiveKitCallAvailable: () -> Boolean = { true }

private val bringLiveKitCallToForeground: (XmLiveKitCallForegroundOptions) -> Unit = foreground@{ options ->
    val activity = UTSAndroid.uniActivity
    try {
        // The notification can be shown with the app context alone, but bringing the task to the
        // front needs an activity.
        val context = activity ?: UTSAndroid.appContext
        if (context == null) {
            val res = result(1011, localizedText("activity_unavailable"), "activity_unavailable")
            options.fail?.invoke(res)
            options.complete?.invoke(res)
            return@foreground
        }
        PelroNixIncomingCallNotifier.show(context, options.callId, options.video)
        if (activity != null) {
            PelroNixIncomingCallNotifier.bringTaskToFront(activity)
        }
        val res = result(0, "ok", "incoming_notification")
        options.success?.invoke(res)
        options.complete?.invoke(res)
    } catch (error: Throwable) {
        val res = result(1011, errorMessage(error), "incoming_notification_failed")
        options.fail?.invoke(res)
        options.complete?.invoke(res)
    }
}

/**
 * Success is reported even when there is no app context and nothing is dismissed.
 */
private val dismissLiveKitIncomingCallNotification: (XmLiveKitCallNotificationOptions) -> Unit = { options ->
    UTSAndroid.appContext?.let { context ->
        PelroNixIncomingCallNotifier.dismiss(context, options.callId)
    }
    val res = result(0, "ok", "notification_dismissed")
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

private val canUseLiveKitIncomingFullScreenIntent: () -> Boolean = {
    val context = UTSAndroid.appContext
    context != null && PelroNixIncomingCallNotifier.canUseFullScreenIntent(context)
}

private val openLiveKitIncomingFullScreenIntentSettings: (XmLiveKitCallSimpleOptions) -> Unit = settings@{ options ->
    val activity = UTSAndroid.uniActivity
    if (activity == null) {
        finishSimple(options, false, result(1011, localizedText("activity_unavailable"), "activity_unavailable"))
        return@settings
    }
    try {
        PelroNixIncomingCallNotifier.openFullScreenIntentSettings(activity)
        finishSimple(options, true, result(0, "ok", "settings_opened"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1011, errorMessage(error), "settings_unavailable"))
    }
}

private val requestLiveKitCallPermission: (XmLiveKitCallPermissionOptions) -> Unit = { options ->
    ensurePermission(options.video) { granted ->
        if (granted) {
            val res = result(0, "ok", "granted")
            options.success?.invoke(res)
            options.complete?.invoke(res)
        } else {
            val label = if (options.video) localizedText("permission_camera_microphone") else localizedText("permission_microphone")
            val res = result(1001, localizedPermissionDenied(label), "permission_denied")
            options.fail?.invoke(res)
            options.complete?.invoke(res)
        }
    }
}

private val startLiveKitCall: (XmLiveKitCallStartOptions) -> Unit = { options ->
    val generation = Global.callGeneration + 1
    Global.callGeneration = generation
    beginStart(options, generation)
}

private val onLiveKitCallEvent: (((XmLiveKitCallEvent) -> Unit) -> Unit) = { callback ->
    Global.eventCallback = callback
}

private val offLiveKitCallEvent: () -> Unit = {
    Global.eventCallback = null
}

private val showLiveKitCallOverlay: (XmLiveKitCallOverlayOptions) -> Unit = { options ->
    Global.overlaySuppressed = false
    runOnUiThread {
        try {
            if (Global.overlaySuppressed) {
                finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
                return@runOnUiThread
            }
            applyOverlayOptions(options)
            releaseMinimizedVideoLayerNow()
            if (!ensureVideoLayer(null)) {
                finishOverlay(options, false, result(1011, localizedText("activity_unavailable"), "overlay_failed"))
                return@runOnUiThread
            }
            syncPreAnswerPreview()
            finishOverlay(options, true, result(0, "ok", "overlay_shown"))
        } catch (error: Throwable) {
            finishOverlay(options, false, result(1011, errorMessage(error), "overlay_failed"))
        }
    }
}

private val updateLiveKitCallOverlay: (XmLiveKitCallOverlayOptions) -> Unit = { options ->
    Global.overlaySuppressed = false
    runOnUiThread {
        try {
            if (Global.overlaySuppressed) {
                finishOverlay(options, true, result(0, "ok", "overlay_suppressed"))
                return@runOnUiThread
            }
            applyOverlayOptions(options)
            releaseMinimizedVideoLayerNow()
            if (Global.videoLayer == null) {
                if (!ensureVideoLayer(null)) {
                    finishOverlay(options, false, result(1012, localizedText("activity_unavailable"), "overlay_update_failed"))
                    return@runOnUiThread
                }
            } else {
                refreshCallOverlayUi()
                if (isGroupOverlay()) {
                    rebuildGroupGrid(Global.room)
                }
            }
            syncPreAnswerPreview()
            finishOverlay(options, true, result(0, "ok", "overlay_updated"))
        } catch (error: Throwable) {
            finishOverlay(options, false, result(1012, errorMessage(error), "overlay_update_failed"))
        }
    }
}

private val hideLiveKitCallOverlay: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    Global.overlaySuppressed = true
    try {
        // Generation, room and room generation are read before posting, so the UI block acts only
        // if the same call and room still own the overlay.
        val generation = Global.callGeneration
        val room = Global.room
        val roomGeneration = Global.roomGeneration
        detachLiveKitVideoRenderers(generation, room, roomGeneration)
        val localRoom = room
        // In overlay mode 2 the connected call keeps showing in the minimized video layer.
        if (localRoom != null && Global.overlayMode == 2) {
            runOnUiThread {
                if (!ownsOverlayOperation(generation, localRoom, roomGeneration)) {
                    return@runOnUiThread
                }
                // Show and update clear the suppressed flag, so this is checked again on the UI
                // thread to skip the minimized layer if the overlay was reopened in between.
                if (Global.overlaySuppressed &&
                    Global.overlayMode == 2
                ) {
                    ensureMinimizedVideoLayer(localRoom)
                }
            }
        }
        finishSimple(options, true, result(0, "ok", "overlay_hidden"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1013, errorMessage(error), "overlay_hide_failed"))
    }
}

private val hangupLiveKitCall: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    val generation = Global.callGeneration + 1
    Global.callGeneration = generation
    hangupCurrentRoom(options, generation)
}

private val syncLiveKitVideoRenderers: (XmLiveKitCallSimpleOptions) -> Unit = sync@{ options ->
    if (Global.room == null) {
        finishSimple(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
        return@sync
    }
    try {
        syncRoomVideoTracks()
        finishSimple(
            options,
            true,
            result(0, "ok", if (Global.videoMode) "video_render_synced" else "room_state_synced")
        )
    } catch (error: Throwable) {
        finishSimple(options, false, result(1008, errorMessage(error), "video_render_failed"))
    }
}

private val swapLiveKitVideoPane: (XmLiveKitCallSimpleOptions) -> Unit = swap@{ options ->
    try {
        if (!swapVideoPane()) {
            finishSimple(options, false, result(1014, localizedText("no_video_to_swap"), "video_pane_swap_ignored"))
            return@swap
        }
        finishSimple(options, true, result(0, "ok", "video_pane_swapped"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1015, errorMessage(error), "video_pane_swap_failed"))
    }
}

private val hideLiveKitVideoRenderers: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    try {
        detachLiveKitVideoRenderers(Global.callGeneration, Global.room, Global.roomGeneration)
        finishSimple(options, true, result(0, "ok", "video_render_hidden"))
    } catch (error: Throwable) {
        finishSimple(options, false, result(1009, errorMessage(error), "video_render_hide_failed"))
    }
}

private val setLiveKitCallDurationText: (XmLiveKitCallTextOptions) -> Unit = { options ->
    try {
        val generation = Global.callGeneration
        val room = Global.room
        val roomGeneration = Global.roomGeneration
        // Values are read before posting. With no room, the text applies only while the same call
        // still has no room. With a room, the same room and room generation must still hold.
        runOnUiThread {
            if (room == null) {
                if (!isCurrentCall(generation) || Global.room != null) {
                    return@runOnUiThread
                }
            } else if (!isCurrentCall(generation) || Global.room != room ||
                Global.roomGeneration != roomGeneration
            ) {
                return@runOnUiThread
            }
            Global.overlayDurationText = options.text
            Global.durationTextView?.text = options.text
        }
        // Success is reported at once, even when the queued update is later skipped as stale.
        finishText(options, true, result(0, "ok", "duration_text_updated"))
    } catch (error: Throwable) {
        finishText(options, false, result(1010, errorMessage(error), "duration_text_failed"))
    }
}

private val setLiveKitCameraEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    val generation = Global.callGeneration
    val preAnswerVideoSwitch = room == null && !Global.overlayIsCaller &&
        Global.overlayMode == 2 &&
        Global.overlayStatus == "ringing" && !isGroupOverlay()
    if (preAnswerVideoSwitch) {
        Global.cameraEnabled = options.enabled
        syncPreAnswerPreview()
        refreshNativeCallControls()
        finishSwitch(options, true, result(0, "ok", if (options.enabled) "camera_open" else "camera_closed"))
    } else if (room != null && Global.roomGeneration == generation) {
        // Turning the camera off needs no permission, so it is applied right away.
        if (!options.enabled) {
            applyCameraEnabled(options, room, generation)
        } else {
            ensureCameraPermission { granted ->
                if (!isCurrentCall(generation) || Global.room != room ||
                    Global.roomGeneration != generation
                ) {
                    finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
                } else if (!granted) {
                    finishSwitch(options, false, result(1001, localizedPermissionDenied(localizedText("permission_camera")), "permission_denied"))
                } else {
                    applyCameraEnabled(options, room, generation)
                }
            }
        }
    } else {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
}

private val setLiveKitMicrophoneEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    val generation = Global.callGeneration
    if (room != null && Global.roomGeneration == generation) {
        applyMicrophoneEnabled(options, room, generation)
    } else {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    }
}

private val setLiveKitSpeakerEnabled: (XmLiveKitCallSwitchOptions) -> Unit = { options ->
    val room = Global.room
    if (room == null) {
        finishSwitch(options, false, result(1004, localizedText("room_not_connected"), "not_connected"))
    } else if (!applySpeaker(room, options.enabled)) {
        finishSwitch(options, false, result(1016, localizedText("speaker_unavailable"), "speaker_unavailable"))
    } else {
        emitEvent(if (options.enabled) "speaker_open" else "speaker_closed", enabled = options.enabled)
        refreshNativeCallControls()
        finishSwitch(options, true, result(0, "ok", if (options.enabled) "speaker_open" else "speaker_closed"))
    }
}

private val switchLiveKitCamera: (XmLiveKitCallSimpleOptions) -> Unit = { options ->
    switchCameraTrack(options)
}

fun result(errCode: Number, errMsg: String, status: String): XmLiveKitCallResult =
    XmLiveKitCallResult(errCode, errMsg, status)

fun emitEvent(
    status: String,
    errMsg: String = "",
    participantId: String = "",
    message: String = "",
    enabled: Boolean = false,
    roomName: String = Global.roomName,
    intentional: Boolean = false,
    reason: String = "",
    participantsJson: String = Global.overlayParticipantsJson,
    callId: String = Global.overlayCallId
) {
    // Without a listener the event is dropped. The defaults read the global call state when
    // emitEvent is called.
    val callback = Global.eventCallback ?: return
    // Events always carry error code 0. Failures are told apart by status and errMsg.
    val event = XmLiveKitCallEvent(
        0,
        errMsg,
        status,
        callId,
        participantId,
        message,
        enabled,
        roomName,
        Global.roomId,
        intentional,
        reason,
        participantsJson
    )
    callback(event)
}
