/*
 * Wraps one conversation-level search hit and reads its fields from the stored JSON on each
 * access.
 */
package com.pelronix.sdk

import org.json.JSONObject

/** Conversation-level search hit. */
public class PelroNixConversationSearchResult(json: String) : PelroNixRecord(json) {
    public val conversationId: String get() = string("conversationId") ?: ""
    public val matchCount: Long get() = integer("matchCount") ?: 0
    /**
     * Null when latestMessage is absent or not an object; otherwise the nested object is
     * re-serialized and decoded by messageFromJson.
     */
    public val latestMessage: PelroNixMessage? get() = value.optJSONObject("latestMessage")?.toString()?.let(::messageFromJson)

    public companion object { @JvmStatic public fun fromJson(json: String): PelroNixConversationSearchResult = PelroNixConversationSearchResult(JSONObject(json).toString()) }
}
