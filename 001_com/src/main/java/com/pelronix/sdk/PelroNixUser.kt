/*
 * Wraps a JSON record as a read-only user whose id lookup order depends on whether it came from a
 * contact or a group-member payload. The two factories reparse the input with JSONObject, so
 * malformed JSON throws before construction, and they fix the contact flag.
 */
package com.pelronix.sdk

import org.json.JSONObject

/**
 * Read surface only. No mutation API.
 */
class PelroNixUser(
    json: String,
    private val contact: Boolean = false
) : PelroNixRecord(json) {

    fun getUserId(): String {
        return if (contact) {
            string("id")
                ?: string("userId")
                ?: string("userUid")
                ?: string("friendUserUid")
        } else {
            // Group members look up "userId" first and fall back to "id" last.
            string("userId")
                ?: string("userUid")
                ?: string("friendUserUid")
                ?: string("id")
        }.orEmpty()
    }

    /**
     * A present nicknameInGroup takes precedence over both nickname spellings, so the same user
     * can read differently per group.
     */
    fun getNickname(): String? {
        return string("nicknameInGroup")
            ?: string("nickname")
            ?: string("nickName")
    }

    fun getAvatar(): String? = string("avatar")

    fun getNicknameInGroup(): String? = string("nicknameInGroup")

    companion object {
        @JvmStatic
        fun fromContactJson(json: String): PelroNixUser {
            return PelroNixUser(JSONObject(json).toString(), contact = true)
        }

        @JvmStatic
        fun fromGroupMemberJson(json: String): PelroNixUser {
            return PelroNixUser(JSONObject(json).toString(), contact = false)
        }
    }
}
