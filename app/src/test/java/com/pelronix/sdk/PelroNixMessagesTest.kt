package com.pelronix.sdk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixMessagesTest {
    private val im = ImHarness()
    private val conversation = "si_alice_bob"

    @After
    fun close() = im.close()

    /** Sends as alice. */
    private fun ImClient.send(id: String, content: String, to: String = "bob", type: String = "txt", sentAt: Long = 0) =
        ok<String> { sdk.messageManager.send(PelroNixMessage("si_alice_$to", id, content, sentAt, receiverId = to, contentType = type), it) }

    private fun ImClient.get(id: String) = ok<PelroNixMessage?> { sdk.messageManager.get(id, it) }

    @Test
    fun sentMessagesAreReadBackInPagesAroundASequenceAndById() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        (0..2).forEach { alice.send("m$it", "text $it") }
        pumpUntil { bob.named("message").size == 3 }
        val messages = bob.sdk.messageManager

        // Pages run from the newest end but each one is in ascending order: with m0 to m2 and
        // limit 2, the first page is m1, m2, and its cursor leads on to m0.
        val first = ok<PelroNixMessagePage> { messages.load(conversation, it, limit = 2) }!!
        assertEquals(listOf("m1", "m2"), first.messages.map { it.clientMessageId })
        assertTrue(first.hasMore)
        val second = ok<PelroNixMessagePage> { messages.load(conversation, it, limit = 2, cursorJson = first.nextCursorJson) }!!
        assertEquals(listOf("m0"), second.messages.map { it.clientMessageId })
        // The second page reaches the oldest message, so the history is marked complete.
        assertTrue(second.complete)

        // m0 to m2 hold sequences 1 to 3; anchored at 2 with one message before and none after,
        // the page is sequences 1 and 2.
        val around = ok<PelroNixMessagePage> { messages.loadAround(conversation, 2, it, before = 1, after = 0) }!!
        assertEquals(listOf(1L, 2L), around.messages.map { it.sequence })
        assertEquals(listOf("m2", "m0"), ok<List<PelroNixMessage>> { messages.getMany(listOf("m2", "m0"), it) }!!.map { it.clientMessageId })
        val one = bob.get("m1")!!
        assertEquals("text 1", one.content)
        assertEquals("sent", one.status)
        assertEquals("alice", one.senderId)
        assertNull(bob.get("nothing"))
        // The cached page stops below sequence 3, which leaves m0 and m1.
        assertEquals(listOf("m0", "m1"), ok<List<PelroNixMessage>> { messages.cachedPage(conversation, it, beforeSequence = 3) }!!.map { it.clientMessageId })
    }

    @Test
    fun malformedMessagesAndCursorsAreRefused() {
        val alice = im.connected("alice")
        val messages = alice.sdk.messageManager
        val broken = PelroNixMessage(conversation, "x1", "hi", 0, receiverId = "bob", revokeInfoJson = "not json")
        assertEquals("invalid_message", failure<String> { messages.send(broken, it) })
        val misaddressed = PelroNixMessage("si_alice_carol", "x2", "hi", 0, receiverId = "bob")
        // The id names carol while receiverId is bob, and this mismatch is refused as well.
        assertEquals("invalid_message", failure<String> { messages.send(misaddressed, it) })
        assertEquals("invalid_history_cursor", failure<PelroNixMessagePage> { messages.load(conversation, it, cursorJson = "{beforeSeq") })
    }

    @Test
    fun searchFiltersByKeywordConversationTypeTimeAndPages() {
        val alice = im.connected("alice")
        // The sentAt values of 1000 to 4000 fix the order of the results, newest first.
        alice.send("a", "Lunch at noon", sentAt = 1000)
        alice.send("b", "lunch photo", type = "image", sentAt = 2000)
        alice.send("c", "no lunch today", to = "carol", sentAt = 3000)
        alice.send("d", "dinner", sentAt = 4000)
        val messages = alice.sdk.messageManager
        fun search(run: (PelroNixCallback<List<PelroNixMessage>>) -> Unit) = ok(run)!!.map { it.clientMessageId }

        // Matching ignores case: three messages contain lunch, and dinner is left out.
        assertEquals(listOf("c", "b", "a"), search { messages.search("LUNCH", it) })
        assertEquals(listOf("a"), search { messages.search("lunch", it, conversationId = conversation, contentTypes = listOf("txt")) })
        assertEquals(listOf("c", "a"), search { messages.search("lunch", it, excludedContentTypes = listOf("image")) })
        // Only b, sent at 2000, lies between 1500 and 2500.
        assertEquals(listOf("b"), search { messages.search("lunch", it, sentAfter = 1500, sentBefore = 2500) })
        // Offset 1 skips c, the newest match, and limit 1 keeps the next one.
        assertEquals(listOf("b"), search { messages.search("lunch", it, limit = 1, offset = 1) })

        val hits = ok<List<PelroNixConversationSearchResult>> { messages.searchConversations("lunch", it) }!!
        // Carol's conversation has one match and bob's has two, a and b; b, sent at 2000, is the
        // latest of those.
        assertEquals(listOf("si_alice_carol" to 1L, conversation to 2L), hits.map { it.conversationId to it.matchCount })
        assertEquals("b", hits[1].latestMessage!!.clientMessageId)
    }

    @Test
    fun failedMessagesAreRetriedAndMessagesRevokedDeletedAndCleared() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        (1..3).forEach { alice.send("m$it", "text $it") }
        // Kicking alice on the server drops her connection, and the test waits for the
        // disconnected event before sending.
        im.server.kick("alice")
        pumpUntil { alice.named("connectionState").any { JSONObject(it).getString("state") == "disconnected" } }
        val offline = PelroNixMessage(conversation, "m4", "are you there?", 0, receiverId = "bob")
        assertEquals("connection_unavailable", failure<String> { alice.sdk.messageManager.send(offline, it) })
        // The failed send is still stored, with status failed, which is what retry later acts on.
        assertEquals("failed", alice.get("m4")!!.status)

        ok<String> { alice.sdk.connect(im.session("alice"), it) }
        ok<String> { alice.sdk.messageManager.retry("m4", it) }
        // After reconnecting, the retried message takes the next sequence, 4, after m1 to m3.
        assertEquals(4L, alice.get("m4")!!.sequence)
        pumpUntil { bob.named("message").size == 4 }
        assertEquals("message_not_retryable", failure<String> { alice.sdk.messageManager.retry("m4", it) })

        ok<String> { alice.sdk.messageManager.revoke("m4", it) }
        pumpUntil { bob.get("m4")!!.revokeInfoJson != null }
        // Only alice, the sender, may revoke, so bob's attempt is refused.
        assertEquals("message_not_revocable", failure<String> { bob.sdk.messageManager.revoke("m4", it) })

        // Deleting for the current user removes alice's copy only, while deleteForAll below
        // removes bob's copy as well.
        ok<String> { alice.sdk.messageManager.deleteForCurrentUser(conversation, listOf("m1"), it) }
        assertNull(alice.get("m1"))
        assertNotNull(bob.get("m1"))
        ok<String> { alice.sdk.messageManager.deleteForAll(conversation, listOf("m2"), it) }
        pumpUntil { bob.get("m2") == null }

        ok<String> { alice.sdk.messageManager.clear(conversation, it) }
        assertTrue(ok<PelroNixMessagePage> { alice.sdk.messageManager.load(conversation, it) }!!.messages.isEmpty())
        // Clearing empties only alice's own history.
        assertFalse(ok<PelroNixMessagePage> { bob.sdk.messageManager.load(conversation, it) }!!.messages.isEmpty())
    }
}
