package com.pelronix.sdk

/** Pinned-message operations for a conversation. */
class PelroNixPinnedMessages internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    fun list(conversationId: String, callback: PelroNixCallback<List<PelroNixPinnedMessage>>) =
        read("pinnedMessages.list", params("conversationId" to conversationId), callback) {
            // The callback gets the reply already parsed into records by
            // PelroNixPinnedMessage.fromJson, not the raw JSON string.
            jsonList(it, PelroNixPinnedMessage::fromJson)
        }

    fun pin(conversationId: String, clientMessageId: String, callback: PelroNixCallback<String>) =
        write(
            "pinnedMessages.pin",
            params("conversationId" to conversationId, "clientMessageId" to clientMessageId),
            callback,
        )

    /**
     * Same parameters as pin; only the method name sent to the runtime differs.
     */
    fun cancel(conversationId: String, clientMessageId: String, callback: PelroNixCallback<String>) =
        write(
            "pinnedMessages.cancel",
            params("conversationId" to conversationId, "clientMessageId" to clientMessageId),
            callback,
        )
}
