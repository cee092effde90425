// Stand-in for the uni-app x host runtime's UTSJSONObject: a JSON object with JS-style typed reads.
// Generated *JSONObject option classes extend it.
package io.dcloud.uts

import org.json.JSONObject

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(value: Any?) : this() {
        when (value) {
            is UTSJSONObject -> values.putAll(value.values)
            is Map<*, *> -> value.forEach { (key, item) -> values[key.toString()] = item }
            is JSONObject -> value.keys().forEach { values[it] = JSON.fromJson(value.get(it)) }
        }
    }

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as? String

    fun getString(key: String, def: String): String = getString(key) ?: def

    fun getBoolean(key: String): Boolean? = values[key] as? Boolean

    fun getBoolean(key: String, def: Boolean): Boolean = getBoolean(key) ?: def

    fun toMap(): Map<String, Any?> = values
}
