/*
 * Models a chat message and converts it to a JSON string, using wire key names that differ from
 * the property names; parsing back from JSON is handed to messageFromJson.
 */
package com.pelronix.sdk

import org.json.JSONObject

data class PelroNixMessage @JvmOverloads constructor(
    val conversationId: String,
    val clientMessageId: String,
    val content: String,
    val sentAt: Long,
    val senderId: String? = null,
    val receiverId: String? = null,
    val groupId: String? = null,
    val contentType: String = "txt",
    val sequence: Long? = null,
    val status: String = "pending",
    val serverMessageId: String? = null,
    val extraJson: String? = null,
    val quoteJson: String? = null,
    val senderName: String? = null,
    val senderAvatar: String? = null,
    val revokeInfoJson: String? = null,
    val failureCode: String? = null
) {
    fun toJson(): String = json().toString()

    /**
     * In org.json, putting a null value removes the key, so null fields such as senderId are left
     * out entirely, while seq and revokeInfo are written as explicit JSON null; revokeInfoJson is
     * parsed into a nested object and throws JSONException if it is malformed.
     */
    internal fun json(): JSONObject = JSONObject()
        .put("conversationId", conversationId)
        .put("clientMsgId", clientMessageId)
        .put("content", content)
        .put("sendTime", sentAt)
        .put("senderId", senderId)
        .put("receiverId", receiverId)
        .put("groupId", groupId)
        .put("contentType", contentType)
        .put("seq", sequence ?: JSONObject.NULL)
        .put("sdkStatus", status)
        .put("serverMsgId", serverMessageId)
        .put("ex", extraJson)
        .put("quote", quoteJson)
        .put("senderName", senderName)
        .put("senderAvatar", senderAvatar)
        .put("revokeInfo", revokeInfoJson?.let { JSONObject(it) } ?: JSONObject.NULL)
        .put("failureCode", failureCode)

    companion object {
        // JvmStatic lets Java callers write PelroNixMessage.fromJson(json) without going through
        // Companion.
        @JvmStatic
        fun fromJson(json: String): PelroNixMessage = messageFromJson(json)
    }
}
