/*
 * Builds JSON request parameters, leaving out entries whose value is null.
 */
package com.pelronix.sdk

import org.json.JSONObject

fun params(vararg entries: Pair<String, Any?>): JSONObject = JSONObject().apply {
  entries.forEach { (key, value) ->
    if (value != null) {
      put(key, value)
    }
  }
}
