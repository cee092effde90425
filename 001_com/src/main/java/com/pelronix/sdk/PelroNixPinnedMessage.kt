/*
 * Wraps one pinned-message JSON record and reads its fields through the record's string and
 * integer lookups each time a property is accessed. The flat properties describe the pin itself.
 * sourceMessage rebuilds the pinned message as a PelroNixMessage when the record carries enough
 * data.
 */
package com.pelronix.sdk

/**
 * Instances can only be built through fromJson or from inside the module.
 */
class PelroNixPinnedMessage internal constructor(json: String) : PelroNixRecord(json) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PelroNixPinnedMessage(json)
    }

    /**
     * Text fields fall back to an empty string when absent, while contentType falls back to "txt",
     * the same default messageFromJson uses.
     */
    val id get() = string("id").orEmpty()
    val conversationId get() = string("conversationId").orEmpty()
    val clientMessageId get() = string("clientMsgId").orEmpty()
    val sequence get() = integer("seq")
    val contentType get() = string("contentType") ?: "txt"
    val content get() = string("content").orEmpty()
    val senderId get() = string("senderId")
    val senderName get() = string("senderName")
    val operatorId get() = string("operatorId")
    val pinnedAt get() = integer("pinTime")

    // Rebuilds the pinned source message; null when required fields are missing.
    val sourceMessage: PelroNixMessage?
        get() {
            val sendTime = integer("sendTime") ?: return null
            val status = integer("status") ?: return null
            // Only the presence of conversationType is checked; its value is discarded.
            integer("conversationType") ?: return null
            if (conversationId.isBlank() || clientMessageId.isBlank()) return null
            // A status of 2 becomes "failed" and any other number, such as 1, becomes "sent".
            // pinTime and operatorId belong to the pin and are not copied into the message.
            return PelroNixMessage(
                conversationId = conversationId,
                clientMessageId = clientMessageId,
                content = content,
                sentAt = sendTime,
                senderId = senderId,
                receiverId = string("receiverId"),
                groupId = string("groupId"),
                contentType = contentType,
                sequence = sequence,
                status = if (status == 2L) "failed" else "sent",
                serverMessageId = string("serverMsgId"),
                extraJson = string("ex"),
                quoteJson = string("quote"),
                senderName = senderName,
                senderAvatar = string("senderAvatar"),
            )
        }
}
