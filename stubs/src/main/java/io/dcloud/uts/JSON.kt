// Stand-in for the uni-app x host runtime's JSON: parse gives UTSJSONObject / UTSArray values,
// stringify writes them (and plain values) back as JSON text.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    fun stringify(value: Any?): String = toJson(value).toString()

    internal fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject(value)
        is JSONArray -> UTSArray((0 until value.length()).map { fromJson(value.get(it)) })
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> JSONObject().apply { value.toMap().forEach { (key, item) -> put(key, toJson(item)) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> JSONObject.wrap(value) ?: value.toString()
    }
}
