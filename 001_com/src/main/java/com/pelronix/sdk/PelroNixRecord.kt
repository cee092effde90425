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
    fun string(field: String): String? = nullableString(value, field)

    fun integer(field: String): Long? = exactLong(value, field)
}
