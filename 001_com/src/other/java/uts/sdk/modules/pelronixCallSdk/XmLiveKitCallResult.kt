/*
 * Result handed to the callbacks: a numeric error code, a message and a status string, all
 * non-null.
 */
package uts.sdk.modules.pelronixCallSdk

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class XmLiveKitCallResult(
    @JsonNotNull var errCode: Number,
    @JsonNotNull var errMsg: String,
    @JsonNotNull var status: String,
) : UTSObject()
