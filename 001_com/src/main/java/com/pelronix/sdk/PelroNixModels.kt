/*
 * Decodes message JSON into PelroNixMessage values. Two lenient JSONObject readers let the decoder
 * tolerate missing or null fields, and a generic list helper splits a JSON array and passes each
 * object, re-serialized as text, to a per-item decoder.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key and a JSON null both give null; any other value is turned into a string, so 5
 * becomes "5" and a nested object becomes its JSON text.
 */
internal fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) get(key).toString() else null

/**
 * Reads through the string form, so "123" and 123 both give 123, while 12.5 or "abc" give null.
 */
internal fun JSONObject.exactLong(key: String): Long? = nullableString(key)?.toLongOrNull()

/**
 * getString throws when conversationId or clientMsgId is absent, so these two fields are required;
 * the other fields fall back to "", 0, "txt", "sent" or null.
 */
internal fun messageFromJson(json: String): PelroNixMessage {
    val jsonObject = JSONObject(json)
    return PelroNixMessage(
        conversationId = jsonObject.getString("conversationId"),
        clientMessageId = jsonObject.getString("clientMsgId"),
        content = jsonObject.optString("content", ""),
        sentAt = jsonObject.exactLong("sendTime") ?: 0L,
        senderId = jsonObject.nullableString("senderId"),
        receiverId = jsonObject.nullableString("receiverId"),
        groupId = jsonObject.nullableString("groupId"),
        contentType = jsonObject.optString("contentType", "txt"),
        sequence = jsonObject.exactLong("seq"),
        status = jsonObject.nullableString("sdkStatus") ?: "sent",
        serverMessageId = jsonObject.nullableString("serverMsgId"),
        extraJson = jsonObject.nullableString("ex"),
        quoteJson = jsonObject.nullableString("quote"),
        senderName = jsonObject.nullableString("senderName"),
        senderAvatar = jsonObject.nullableString("senderAvatar"),
        revokeInfoJson = jsonObject.nullableString("revokeInfo"),
        failureCode = jsonObject.nullableString("failureCode"),
    )
}

internal fun <T> jsonList(json: String, decode: (String) -> T): List<T> {
    val array = JSONArray(json)
    // Every element must be an object or getJSONObject throws; an empty array gives an empty list.
    return List(array.length()) { index -> decode(array.getJSONObject(index).toString()) }
}
