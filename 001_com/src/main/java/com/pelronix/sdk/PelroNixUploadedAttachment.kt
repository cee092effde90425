/*
 * Reads an uploaded file's JSON record through the inherited string and integer helpers, giving
 * defaults for missing fields. It then builds two JSON strings from those values, one for file
 * message content and one for its extra data.
 */
package com.pelronix.sdk

import org.json.JSONObject

public class PelroNixUploadedAttachment(json: String) : PelroNixRecord(json) {
    public val attachmentId: String? get() = string("attachmentId")
    public val url: String get() = string("url").orEmpty()
    public val fileName: String get() = string("fileName").orEmpty()
    /**
     * The fallback chain ends at an empty string when both names are missing.
     */
    public val originalName: String get() = string("originalName") ?: fileName
    public val size: Long get() = integer("size") ?: 0L
    /**
     * A missing MIME type falls back to the generic binary type.
     */
    public val mimeType: String get() = string("mimeType") ?: "application/octet-stream"
    public val service: String? get() = string("service")

    /**
     * org.json removes a key whose value is put as null, so "ossId" is left out when there is no
     * attachmentId.
     */
    public fun fileContentJson(): String = JSONObject()
        .put("ossId", attachmentId)
        .put("url", url)
        .put("name", originalName)
        .put("size", size)
        .put("mime", mimeType)
        .toString()

    public fun fileExtraJson(): String = JSONObject()
        .put("fileName", originalName)
        .put("fileSize", size)
        .toString()

    public companion object {
        // The input is parsed and serialised again, so malformed JSON throws JSONException here
        // instead of when a field is read.
        @JvmStatic
        public fun fromJson(json: String): PelroNixUploadedAttachment = PelroNixUploadedAttachment(JSONObject(json).toString())
    }
}
