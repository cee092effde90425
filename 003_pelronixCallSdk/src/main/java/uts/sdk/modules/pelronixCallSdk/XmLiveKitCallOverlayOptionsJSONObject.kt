/*
 * Holds the overlay options as a UTSJSONObject. callId, mode, status and peerName are lateinit
 * with no default, so each must be assigned before it is read. isCaller defaults to false, and
 * every other field, including the callbacks, starts as null.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class XmLiveKitCallOverlayOptionsJSONObject : UTSJSONObject() {
	lateinit var callId: String
	var appId: String? = null
	/**
	 * mode is typed as Number, so it can hold an integer or a floating-point value.
	 */
	lateinit var mode: Number
	var scope: String? = null
	var isCaller: Boolean = false
	lateinit var status: String
	lateinit var peerName: String
	var peerAvatar: String? = null
	var groupName: String? = null
	var participantsJson: String? = null
	var canInvite: Boolean? = null
	var durationText: String? = null
	var cameraEnabled: Boolean? = null
	var microphoneEnabled: Boolean? = null
	var speakerEnabled: Boolean? = null
	var locale: String? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
