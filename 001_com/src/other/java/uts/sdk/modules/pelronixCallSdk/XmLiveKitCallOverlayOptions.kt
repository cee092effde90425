/*
 * Bundles call overlay state into one object: identity, mode, status and peer fields, optional
 * display and device flags, and result callbacks.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only callId, mode, status and peerName have no defaults; isCaller defaults to false and every
 * nullable field defaults to null.
 */
open class XmLiveKitCallOverlayOptions(
    @JsonNotNull var callId: String,
    var appId: String? = null,
    @JsonNotNull var mode: Number,
    var scope: String? = null,
    @JsonNotNull var isCaller: Boolean = false,
    @JsonNotNull var status: String,
    @JsonNotNull var peerName: String,
    var peerAvatar: String? = null,
    var groupName: String? = null,
    var participantsJson: String? = null,
    var canInvite: Boolean? = null,
    var durationText: String? = null,
    var cameraEnabled: Boolean? = null,
    var microphoneEnabled: Boolean? = null,
    var speakerEnabled: Boolean? = null,
    var locale: String? = null,
    var success: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var fail: ((res: XmLiveKitCallResult) -> Unit)? = null,
    var complete: ((res: XmLiveKitCallResult) -> Unit)? = null,
) : UTSObject() {}
