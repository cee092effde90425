/*
 * Carries one call event to the UTS layer. errCode, errMsg and status are required and marked
 * JsonNotNull, while the remaining fields are optional and stay null unless the event sets them.
 * Every property is open and mutable, and the source-map override reports a fixed position in the
 * module's interface.uts file.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSSourceMapPosition

open class XmLiveKitCallEvent(
  @JsonNotNull open var errCode: Number,
  @JsonNotNull open var errMsg: String,
  @JsonNotNull open var status: String,
  open var callId: String? = null,
  open var participantId: String? = null,
  open var message: String? = null,
  open var enabled: Boolean? = null,
  open var roomName: String? = null,
  open var roomId: String? = null,
  open var intentional: Boolean? = null,
  open var reason: String? = null,
  open var participantsJson: String? = null
) : UTSObject(), IUTSSourceMap {
  override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
    return UTSSourceMapPosition("XmLiveKitCallEvent", "uni_modules/pelronix-call-sdk/utssdk/interface.uts", 7, 13)
  }
}
