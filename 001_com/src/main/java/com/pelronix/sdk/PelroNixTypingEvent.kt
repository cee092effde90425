/*
 * Data-class value holding one sender's typing state within a conversation at a recorded time.
 */
package com.pelronix.sdk

data class PelroNixTypingEvent(
    val accountId: String,
    val conversationId: String,
    val senderId: String,
    val isTyping: Boolean,
    val occurredAt: Long,
    val expiresAt: Long? = null
)
