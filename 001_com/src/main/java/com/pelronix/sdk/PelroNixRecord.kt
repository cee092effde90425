package com.pelronix.sdk

import org.json.JSONObject

/** Domain value backed by a JSON document. */
open class PelroNixRecord internal constructor(
    /** Original JSON document. */
    val json: String,
) {
    // Parsed anew on every access.
    internal val value: JSONObject
        get() = JSONObject(json)

    /**
     * Every lookup parses json again, so repeated reads each pay the full parse.
     */
    fun string(field: String): String? = value.nullableString(field)

    fun integer(field: String): Long? = value.exactLong(field)

    companion object { @JvmStatic fun fromJson(json: String): PelroNixRecord = PelroNixRecord(JSONObject(json).toString()) }
}
