/*
 * Checks the failure codes the SDK gives when it turns requests away: requests beyond what it
 * accepts, a body too large to send, and requests made after close.
 */
package com.pelronix.sdk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeClientTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    @Test
    fun requestsBeyondWhatTheRuntimeTakesFailAsQueueFullOrRejected() {
        // The provider ignores every call, and the test expects connect never to answer, so it
        // stays pending while the later requests arrive.
        val client = im.client(provider = { _, _ -> })
        val connect = mutableListOf<Answer<String>>()
        client.sdk.connect(im.session("alice", expiresAt = 1), { value, error -> connect += Answer(value, error) })
        pumpUntil { client.named("connectionState").isNotEmpty() }
        val answers = mutableListOf<Answer<String>>()
        repeat(33) { client.sdk.getConnectionState { value, error -> answers += Answer(value, error) } }
        // Waits only for the first of the 33 answers; single() then checks that exactly one, a
        // recoverable queue_full, has come back.
        pumpUntil { answers.isNotEmpty() }
        assertEquals("queue_full", answers.single().error?.code)
        assertTrue(answers.single().error!!.recoverable)
        assertEquals("native_request_rejected", failure<String> { client.sdk.request("contacts.forget", JSONObject(), it) })
        assertTrue(connect.isEmpty())
    }

    @Test
    fun closedClientsFailRequestsAsDisposedAndOversizedBodiesAreNotRead() {
        val alice = im.connected("alice")
        val body = JSONObject().put("blob", "x".repeat(17 * 1024 * 1024)).toString()
        // A body of about 17 MiB is expected to fail as network_unavailable.
        assertEquals("network_unavailable", failure<String> { alice.sdk.requestExtensionJson("POST", "/echo", null, body, it) })
        ok<String> { alice.sdk.close(it) }
        assertEquals("disposed", failure<String> { alice.sdk.request("getConnectionState", JSONObject(), it) })
    }
}
