package com.pelronix.sdk

import org.json.JSONObject

/** Manages the conversation collection and read/pin/hide state. */
public class PelroNixConversations internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /** Returns the current conversation snapshot. */
    public fun list(callback: PelroNixCallback<List<PelroNixConversation>>) {
        // Each element goes through fromJson, which throws on a missing or blank conversationId.
        read("conversations.list", JSONObject(), callback) { jsonList(it, PelroNixConversation.Companion::fromJson) }
    }

    /** Refreshes the conversation collection. */
    public fun refresh(callback: PelroNixCallback<String>) {
        // The callback gets a String, not conversations; list returns the snapshot.
        write("conversations.refresh", JSONObject(), callback)
    }

    /** Marks messages in a conversation as read. */
    public fun markRead(conversationId: String, readSequence: Long, callback: PelroNixCallback<String>) {
        // The sequence is sent exactly as given; nothing here compares it with the conversation's
        // seq values.
        write(
            "conversations.markRead",
            params("conversationId" to conversationId, "readSequence" to readSequence),
            callback,
        )
    }

    /** Updates pinned and muted state. */
    public fun update(
        conversationId: String,
        pinned: Boolean?,
        muted: Boolean?,
        callback: PelroNixCallback<String>,
    ) {
        // Either flag may be null, and both keys are passed to params regardless.
        write(
            "conversations.update",
            params("conversationId" to conversationId, "pinned" to pinned, "muted" to muted),
            callback,
        )
    }

    /** Hides a conversation. */
    public fun hide(conversationId: String, callback: PelroNixCallback<String>) {
        write("conversations.hide", params("conversationId" to conversationId), callback)
    }

    /** Deletes a conversation. */
    public fun delete(conversationId: String, callback: PelroNixCallback<String>) {
        write("conversations.delete", params("conversationId" to conversationId), callback)
    }
}
