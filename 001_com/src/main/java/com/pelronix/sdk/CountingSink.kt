package com.pelronix.sdk

import kotlin.jvm.internal.Ref

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

import org.json.JSONObject

internal class CountingSink(
    sink: BufferedSink,
    private val sent: Ref.LongRef,
    private val total: Long,
    private val notified: Ref.LongRef,
    private val client: NativeClient,
    private val epoch: String?,
    private val effectId: String?
) : ForwardingSink(sink) {
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        sent.element += byteCount
        // Progress is reported after each further 65,536 bytes and once when sent equals total.
        // With chunks of 8,192 bytes, a 200,000-byte upload reports at 65,536, 131,072, 196,608
        // and 200,000.
        if (sent.element == total || sent.element - notified.element >= 65_536) {
            notified.element = sent.element
            client.adapter(
                "uploadProgress",
                epoch!!,
                JSONObject().put("effectId", effectId).put("sent", sent.element).put("total", total)
            )
        }
    }
}
