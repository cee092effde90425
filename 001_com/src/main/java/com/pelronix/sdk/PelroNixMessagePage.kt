/*
 * Exposes one page of messages plus its paging flags, read from the record's JSON each time a
 * getter is accessed.
 */
package com.pelronix.sdk

import org.json.JSONObject

class PelroNixMessagePage(json: String) : PelroNixRecord(json) {
  val messages: List<PelroNixMessage>
    get() = jsonList(value.getJSONArray("messages").toString(), ::messageFromJson)

  val nextCursorJson: String?
    get() = value.optJSONObject("nextCursor")?.toString()

  val hasMore: Boolean
    get() = value.optBoolean("hasMore")

  val complete: Boolean
    get() = value.optBoolean("complete")

  val repairedGap: Boolean
    get() = value.optBoolean("repairedGap")

  /**
   * Parses before constructing, so malformed JSON throws here.
   */
  companion object { @JvmStatic fun fromJson(json: String): PelroNixMessagePage = PelroNixMessagePage(JSONObject(json).toString()) }
}
