/*
 * Exposes a conversation JSON record as read-only properties recomputed on every access, with
 * defaults for absent fields; the group lifecycle state drives isReadOnly and lifecycleText.
 */
package com.pelronix.sdk

import org.json.JSONObject

/** Immutable conversation snapshot. */
public class PelroNixConversation private constructor(json: String) : PelroNixRecord(json) {
    public val conversationId: String get() = string("conversationId") ?: ""
    public val targetId: String get() = string("userId") ?: string("targetId") ?: ""
    public val groupId: String? get() = string("groupId")
    public val isGroup: Boolean get() = integer("conversationType") == 2L
    public val name: String? get() = string("name") ?: string("groupName")
    public val avatar: String? get() = string("avatar")
    public val lastMessage: String? get() = string("lastMessage")
    public val lastMessageType: String get() = string("lastMessageType") ?: "txt"
    public val lastMessageTime: Long? get() = integer("lastMessageTime")
    public val minSeq: Long get() = integer("minSeq") ?: 0
    public val maxSeq: Long get() = integer("maxSeq") ?: 0
    public val readSeq: Long get() = integer("readSeq") ?: 0
    /**
     * readSeq is clamped at zero before the subtraction: maxSeq 10 and readSeq 7 give 3, readSeq
     * 12 gives 0, and readSeq -2 gives 10.
     */
    public val unreadCount: Long get() = if (maxSeq > readSeq) maxSeq - readSeq.coerceAtLeast(0) else 0
    public val pinned: Boolean get() = integer("isPinned") == 1L
    public val muted: Boolean get() = (integer("receiveMsgOpt") ?: 0L) != 0L

    /**
     * Only the four known states are kept; a missing groupLifecycle object, a missing state or an
     * unknown value all yield active.
     */
    public val lifecycleState: String
        get() = value.optJSONObject("groupLifecycle")?.nullableString("state")?.takeIf {
            it in setOf("active", "left", "removed", "dissolved")
        } ?: "active"
    public val isReadOnly: Boolean get() = lifecycleState != "active"
    /**
     * Returns a Chinese notice for left, removed and dissolved groups, and an empty string for
     * active ones.
     */
    public val lifecycleText: String
        get() = when (lifecycleState) {
            "removed" -> "你已被移出群聊"
            "dissolved" -> "群聊已解散"
            "left" -> "你已退出群聊"
            else -> if (isReadOnly) "该群聊已不可用" else ""
        }
    /**
     * The constructor is private, so this is the only way to build an instance; a missing or blank
     * conversationId fails require with IllegalArgumentException.
     */
    public companion object { @JvmStatic public fun fromJson(json: String): PelroNixConversation = PelroNixConversation(JSONObject(json).apply { require(!nullableString("conversationId").isNullOrBlank()) { "conversationId is required" } }.toString()) }
}
