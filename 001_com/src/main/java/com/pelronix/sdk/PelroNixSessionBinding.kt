/*
 * Names the user, device and platform a session is tied to; toString shows all three.
 */
package com.pelronix.sdk

public data class PelroNixSessionBinding(
    public val userId: String,
    public val deviceCode: String,
    public val platform: String,
) {
    override fun toString(): String = "PelroNixSessionBinding(userId=$userId, deviceCode=$deviceCode, platform=$platform)"
}
