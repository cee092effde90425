/*
 * Holds a user's session and turns it into JSON for the SDK's internal use.
 */
package com.pelronix.sdk

import org.json.JSONObject

public data class PelroNixSession @JvmOverloads constructor(
    public val userId: String,
    public val accessToken: String,
    public val deviceCode: String,
    public val expiresAt: Long? = null,
    public val nickname: String? = null,
    public val avatar: String? = null,
) {
    /**
     * The JSON always gets platform "android"; a null expiresAt is written as an explicit JSON
     * null so the key stays, while a null nickname or avatar leaves its key out.
     */
    internal fun json(): JSONObject =
        JSONObject()
            .put("userId", userId)
            .put("accessToken", accessToken)
            .put("deviceCode", deviceCode)
            .put("platform", "android")
            .put("expiresAt", expiresAt ?: JSONObject.NULL)
            .put("nickname", nickname)
            .put("avatar", avatar)

    // Leaves out the access token and profile fields.
    override fun toString(): String = "PelroNixSession(userId=$userId, deviceCode=$deviceCode)"
}
