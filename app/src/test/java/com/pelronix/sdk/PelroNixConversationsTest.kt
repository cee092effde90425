/*
 * Follows bob's one conversation with alice through unread counts, read marks, pin and mute, the
 * active conversation, hiding and deletion. It then checks how a group that bob has left shows in
 * his list.
 */
package com.pelronix.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixConversationsTest {
    private val im = ImHarness()
    private val id = "si_alice_bob"

    @After
    fun close() = im.close()

    @Test
    fun theListShowsUnreadPinnedMutedAndLifecycleAndFollowsReadUpdateHideAndDelete() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        fun send(clientMessageId: String) = ok<String> { alice.sdk.messageManager.send(PelroNixMessage(id, clientMessageId, "hi", 0, receiverId = "bob"), it) }
        fun list() = ok<List<PelroNixConversation>> { bob.sdk.conversationManager.list(it) }!!
        val conversations = bob.sdk.conversationManager
        (1..3).forEach { send("m$it") }
        pumpUntil { bob.named("message").size == 3 }

        val fresh = list().single()
        assertEquals(id to "alice", fresh.conversationId to fresh.targetId)
        // Names come from the harness sessions, so alice appears as Alice.
        assertEquals("Alice", fresh.name)
        assertEquals(3L, fresh.unreadCount)
        // Reading up to sequence 2 leaves one of the three messages unread.
        ok<String> { conversations.markRead(id, 2, it) }
        ok<String> { conversations.update(id, true, true, it) }
        ok<String> { conversations.refresh(it) }
        val read = list().single()
        assertEquals(1L, read.unreadCount)
        assertTrue(read.pinned && read.muted)

        // While this conversation is active, the unread count is expected to be 0 after m4
        // arrives.
        ok<String> { bob.sdk.setActiveConversation(id, it) }
        send("m4")
        pumpUntil { bob.named("message").size == 4 }
        assertEquals(0L, list().single().unreadCount)

        ok<String> { conversations.hide(id, it) }
        assertTrue(list().isEmpty())
        send("m5")
        // A hidden conversation comes back once a new message arrives.
        pumpUntil { list().isNotEmpty() }
        ok<String> { conversations.delete(id, it) }
        assertTrue(list().isEmpty())
        assertEquals("conversation_not_found", failure<String> { conversations.markRead(id, 1, it) })

        // Bob creates the group, hands ownership to alice and then leaves, because an owner may
        // not leave.
        val group = ok<PelroNixGroup> { bob.sdk.groups.create(listOf("alice"), mapOf("alice" to "Alice"), it) }!!
        ok<String> { bob.sdk.groups.transferOwnership(group.groupId, "alice", "Alice", it) }
        ok<String> { bob.sdk.groups.leave(group.groupId, it) }
        val left = list().single { it.isGroup }
        assertEquals("你已退出群聊", left.lifecycleText)
        assertTrue(left.isReadOnly)
    }
}
