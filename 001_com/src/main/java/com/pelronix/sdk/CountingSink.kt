/*
 * Counts the bytes passed through to the wrapped sink and reports upload progress to the client as
 * an "uploadProgress" adapter request whenever 64 KiB more has been sent since the last report.
 */
package com.pelronix.sdk

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

import org.json.JSONObject

internal class CountingSink(
    sink: BufferedSink,
    private val total: Long,
    private val client: NativeClient,
    private val epoch: String?,
    private val effectId: String?
) : ForwardingSink(sink) {
    private var sent = 0L
    private var notified = 0L

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        sent += byteCount
        // A final report also fires when sent reaches total, even if less than 64 KiB has passed
        // since the previous report.
        if (sent == total || sent - notified >= 65_536) {
            notified = sent
            client.adapter(
                "uploadProgress",
                epoch!!,
                JSONObject().put("effectId", effectId).put("sent", sent).put("total", total)
            )
        }
    }
}
