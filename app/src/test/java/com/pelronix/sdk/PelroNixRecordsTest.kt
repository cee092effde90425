/*
 * Checks that the SDK's record types decode JSON the way callers use it. It covers conversation
 * unread counts, flags and group lifecycle text, and which id field contacts and group members
 * read. It also covers when a pinned message can rebuild its source message, and that a message
 * survives a toJson/fromJson round trip. Each test feeds hand-written JSON to a fromJson factory
 * and compares the decoded fields.
 */
package com.pelronix.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PelroNixRecordsTest {
    /**
     * Wraps the given fields in an object that already has a non-blank conversationId, so each
     * case states only what it tests.
     */
    private fun conversation(fields: String) = PelroNixConversation.fromJson("{\"conversationId\":\"c\",$fields}")

    @Test
    fun unreadCountClampsOnlyTheReadSequence() {
        // Unread is maxSeq minus readSeq, so 10 − 7 gives 3. A negative readSeq counts as 0, so 10
        // stays 10. A readSeq past maxSeq gives 0 rather than −5.
        assertEquals(3L, conversation("\"maxSeq\":10,\"readSeq\":7").unreadCount)
        assertEquals(10L, conversation("\"maxSeq\":10,\"readSeq\":-5").unreadCount)
        assertEquals(0L, conversation("\"maxSeq\":4,\"readSeq\":9").unreadCount)
        assertTrue(conversation("\"receiveMsgOpt\":2,\"isPinned\":1").let { it.muted && it.pinned })
        // A blank conversation id is refused rather than decoded.
        assertThrows(IllegalArgumentException::class.java) { PelroNixConversation.fromJson("{\"conversationId\":\" \"}") }
    }

    @Test
    fun lifecycleTextFollowsTheGroupStateAndUnknownStatesStayActive() {
        fun text(state: String) = conversation("\"groupLifecycle\":{\"state\":\"$state\"}").let { it.lifecycleText to it.isReadOnly }
        assertEquals("你已被移出群聊" to true, text("removed"))
        assertEquals("群聊已解散" to true, text("dissolved"))
        assertEquals("你已退出群聊" to true, text("left"))
        // An unrecognised state gives empty text and leaves the chat writable.
        assertEquals("" to false, text("archived"))
    }

    @Test
    fun contactsPreferIdWhileGroupMembersPreferUserId() {
        val json = "{\"id\":\"row-1\",\"userId\":\"u1\",\"nickName\":\"Nick\"}"
        // The same row gives different ids: contacts read id, while group members read userId.
        assertEquals("row-1", PelroNixUser.fromContactJson(json).getUserId())
        assertEquals("u1", PelroNixUser.fromGroupMemberJson(json).getUserId())
        assertEquals("Nick", PelroNixUser.fromGroupMemberJson(json).getNickname())
        // For group members, nicknameInGroup wins over nickname.
        assertEquals("In group", PelroNixUser.fromGroupMemberJson("{\"nicknameInGroup\":\"In group\",\"nickname\":\"n\"}").getNickname())
        assertEquals("", PelroNixUser.fromContactJson("{}").getUserId())
    }

    @Test
    fun aPinnedMessageRebuildsItsSourceOnlyFromCompleteFields() {
        val pin = "{\"id\":\"p\",\"conversationId\":\"c\",\"clientMsgId\":\"m\",\"content\":\"hi\",\"sendTime\":5,\"conversationType\":1"
        // status 2 maps to "failed", and sendTime and seq become sentAt and sequence.
        val failed = PelroNixPinnedMessage.fromJson("$pin,\"status\":2,\"seq\":3,\"senderName\":\"A\"}").sourceMessage!!
        assertEquals(listOf("failed", 5L, 3L, "A"), listOf(failed.status, failed.sentAt, failed.sequence, failed.senderName))
        assertEquals("sent", PelroNixPinnedMessage.fromJson("$pin,\"status\":1}").sourceMessage!!.status)
        // Without id, content and sendTime, no source message is rebuilt.
        assertNull(PelroNixPinnedMessage.fromJson("{\"conversationId\":\"c\",\"clientMsgId\":\"m\",\"status\":1,\"conversationType\":1}").sourceMessage)
        // An empty clientMsgId also leaves the source message null.
        assertNull(PelroNixPinnedMessage.fromJson(pin.replace("\"clientMsgId\":\"m\"", "\"clientMsgId\":\"\"") + ",\"status\":1}").sourceMessage)
    }

    @Test
    fun messagesDecodeWithTheirWireNamesAndDefaults() {
        // seq arrives as a string yet decodes to 7. The missing sendTime, status and contentType
        // take their defaults.
        val message = PelroNixMessage.fromJson("{\"conversationId\":\"c\",\"clientMsgId\":\"m\",\"seq\":\"7\",\"ex\":\"{}\",\"senderName\":\"A\"}")
        assertEquals(listOf<Any?>(0L, 7L, "sent", "txt", "{}", "A"), listOf(message.sentAt, message.sequence, message.status, message.contentType, message.extraJson, message.senderName))
        assertEquals(message, PelroNixMessage.fromJson(message.toJson()))
    }
}
