/*
 * Wraps a group JSON record, resolving each property by trying a primary key and then an alternate
 * key.
 */
package com.pelronix.sdk

import org.json.JSONObject

/** Immutable group snapshot. */
public class PelroNixGroup(json: String) : PelroNixRecord(json) {
    /**
     * Falls back to an empty string when neither groupId nor id is present.
     */
    public val groupId: String get() = string("groupId") ?: string("id") ?: ""
    public val name: String? get() = string("groupName") ?: string("name")
    public val avatar: String? get() = string("avatar") ?: string("groupAvatar")
    public companion object { @JvmStatic public fun fromJson(json: String): PelroNixGroup = PelroNixGroup(JSONObject(json).toString()) }
}
