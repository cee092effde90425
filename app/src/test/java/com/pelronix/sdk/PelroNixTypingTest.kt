/*
 * Covers signals and typing indicators between two connected users in a single chat. Signals are
 * checked on the receiving side as raw JSON. Typing is checked through PelroNixTyping
 * subscriptions: a repeated start is throttled, stop is delivered, and a started indicator ends by
 * itself after seven seconds. The last test walks through the refusal codes.
 */
package com.pelronix.sdk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixTypingTest {
    private val im = ImHarness()
    private val id = "si_alice_bob"

    @After
    fun close() = im.close()

    /**
     * Subscribes to the typing events and returns the live list they are appended to.
     */
    private fun PelroNixTyping.seen(): MutableList<PelroNixTypingEvent> = mutableListOf<PelroNixTypingEvent>().also { list -> subscribe { list += it } }

    @Test
    fun signalsReachTheTargetAndRefuseContentThatIsNotAnObject() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        ok<String> { alice.sdk.sendSignal("sig.call.invite", "bob", "{\"room\":\"r1\"}", it) }
        ok<String> { alice.sdk.sendEphemeralSignal("c2", "sig.call.ring", "bob", false, "{}", it) }
        pumpUntil { bob.named("signal").size == 2 }
        val (invite, ring) = bob.named("signal").map { JSONObject(it) }
        // The envelope fields f, t and tk carry the sender, the target and the target kind.
        assertEquals(listOf("alice", "bob", "user"), listOf(invite.getString("f"), invite.getString("t"), invite.getString("tk")))
        assertEquals(listOf("sig.call.invite", "r1", true), listOf(invite.getJSONObject("d").getString("type"), invite.getJSONObject("d").getJSONObject("content").getString("room"), invite.getJSONObject("d").getBoolean("qos")))
        // sendEphemeralSignal with false turns qos off, while sendSignal sets it to true.
        assertEquals(false, ring.getJSONObject("d").getBoolean("qos"))
        assertEquals("invalid_signal", failure<String> { alice.sdk.sendSignal("sig.x", "bob", "[1]", it) })
    }

    @Test
    fun typingStartsThrottledStopsAndEndsByItselfAfterSevenSeconds() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        val seen = bob.sdk.typing.seen()
        val typing = alice.sdk.typing
        // Retries start until it succeeds, since the first attempts may fail while the session
        // settles.
        pumpUntil { runCatching { ok<String> { typing.start(id, "bob", it) } }.isSuccess }
        // Sent again at once, this start is throttled, so bob ends up with only two signals: the
        // start and the stop.
        ok<String> { typing.start(id, "bob", it) }
        ok<String> { typing.stop(id, "bob", it) }
        pumpUntil { seen.size == 2 }
        assertEquals(listOf(true, false), seen.map { it.isTyping })
        assertEquals(2, bob.named("signal").size)

        ok<String> { typing.start(id, "bob", it) }
        pumpUntil { seen.size == 3 }
        // Nothing else arrives 6,900 ms after the start. Another 200 ms passes the seven-second
        // mark, and alice's automatic stop shows up.
        advance(6_900)
        assertEquals(3, seen.size)
        advance(200)
        assertEquals(listOf("alice", false), seen.last().let { listOf(it.senderId, it.isTyping) })
    }

    @Test
    fun typingRefusesWithoutSessionForItselfOutsideItsSingleChatAndOnceClosed() {
        val offline = im.client()
        assertEquals("session_unavailable", failure<String> { offline.sdk.typing.start(id, "bob", it) })
        val alice = im.connected("alice")
        val typing = alice.sdk.typing
        // Typing to oneself is refused once the session lets start get that far.
        pumpUntil { failure<String> { typing.start(id, "alice", it) } == "invalid_typing_target" }
        // A conversation id that does not pair alice with bob is refused.
        assertEquals("typing_single_only", failure<String> { typing.start("si_alice_carol", "bob", it) })
        typing.close()
        assertEquals("typing_disposed", failure<String> { typing.stop(id, "bob", it) })
    }
}
