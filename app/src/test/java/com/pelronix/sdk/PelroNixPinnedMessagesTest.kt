/*
 * Pins a message alice sent to bob and checks that the listed pin names alice as operator and
 * carries the stored message, then cancels it. Cancelling twice and pinning an unknown message
 * each fail with their own code.
 */
package com.pelronix.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixPinnedMessagesTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    @Test
    fun pinnedMessagesAreListedWithTheirSourceMessageAndCancelled() {
        val alice = im.connected("alice")
        val id = "si_alice_bob"
        ok<String> { alice.sdk.messageManager.send(PelroNixMessage(id, "m1", "remember this", 0, receiverId = "bob", extraJson = "{\"k\":1}"), it) }
        val sent = ok<PelroNixMessage?> { alice.sdk.messageManager.get("m1", it) }!!
        val pins = alice.sdk.pinnedMessages
        ok<String> { pins.pin(id, "m1", it) }

        val pin = ok<List<PelroNixPinnedMessage>> { pins.list(id, it) }!!.single()
        assertEquals("alice", pin.operatorId)
        // The pin's source message is expected to equal what get returns, extraJson included.
        assertEquals(sent, pin.sourceMessage)
        ok<String> { pins.cancel(id, "m1", it) }
        assertTrue(ok<List<PelroNixPinnedMessage>> { pins.list(id, it) }!!.isEmpty())
        // Cancelling a pin that is already gone is an error, not a no-op.
        assertEquals("pinned_message_not_found", failure<String> { pins.cancel(id, "m1", it) })
        assertEquals("message_not_found", failure<String> { pins.pin(id, "nothing", it) })
    }
}
