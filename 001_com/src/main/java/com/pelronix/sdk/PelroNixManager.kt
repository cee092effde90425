/*
 * Runs SDK requests for subclasses through the protected sdk. read turns the raw string result
 * into a typed value with a caller-supplied decoder, and the callback gets either that value or an
 * error. write passes the raw string callback straight through.
 */
package com.pelronix.sdk

import org.json.JSONObject

open class PelroNixManager(protected val sdk: PelroNixSdk) {

  internal fun <T> read(
    method: String,
    parameters: JSONObject,
    callback: PelroNixCallback<T>,
    decode: (String) -> T
  ) {
    sdk.request(method, parameters) { result, error ->
      if (error != null) {
        callback.complete(null, error)
        // Returning here means the callback is completed only once per response.
        return@request
      }
      val value = try {
        // A null result is decoded as the text "null". A decoder that throws on it, or on any
        // other input, produces an invalid_response error.
        decode(result ?: "null")
      } catch (_: Exception) {
        callback.complete(
          null,
          PelroNixError(
            "invalid_response",
            "\u670d\u52a1\u54cd\u5e94\u683c\u5f0f\u4e0d\u6b63\u786e"
          )
        )
        return@request
      }
      callback.complete(value, null)
    }
  }

  internal fun write(
    method: String,
    parameters: JSONObject,
    callback: PelroNixCallback<String>
  ) {
    sdk.request(method, parameters, callback)
  }
}
