/*
 * Exposes message queries and changes for one SDK instance, each method packing its arguments into
 * a named operation plus params. Queries go through read with a decoder lambda that turns the
 * returned JSON text into typed values via jsonList, messageFromJson or the page and search-result
 * fromJson factories. Changes go through write with no decoder, and their callbacks are typed to a
 * String result. Sending is the exception and is handed straight to the SDK's sendMessage. List
 * arguments are wrapped in JSONArray so they travel as JSON arrays inside the params.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is internal, so instances can only be created inside the SDK module; the sdk
 * passed in goes to the PelroNixManager base.
 */
class PelroNixMessages internal constructor(
    sdk: PelroNixSdk,
) : PelroNixManager(sdk) {
    /**
     * JvmOverloads lets Java callers drop trailing defaults in order. Filters default to empty
     * arrays and unset bounds, and paging defaults to 50 results from offset 0. The decoder
     * expects a JSON array of message objects.
     */
    @JvmOverloads
    fun search(
        keyword: String,
        callback: PelroNixCallback<List<PelroNixMessage>>,
        conversationId: String? = null,
        contentTypes: List<String> = emptyList(),
        excludedContentTypes: List<String> = emptyList(),
        sentAfter: Long? = null,
        sentBefore: Long? = null,
        limit: Int = 50,
        offset: Int = 0,
    ) = read(
        "messages.search",
        params(
            "keyword" to keyword,
            "conversationId" to conversationId,
            "contentTypes" to JSONArray(contentTypes),
            "excludedContentTypes" to JSONArray(excludedContentTypes),
            "sentAfter" to sentAfter,
            "sentBefore" to sentBefore,
            "limit" to limit,
            "offset" to offset,
        ),
        callback,
    ) { json ->
        jsonList(json, ::messageFromJson)
    }

    /**
     * Uses the same paging defaults as search but returns conversation-level hits, with each array
     * element decoded by PelroNixConversationSearchResult.fromJson.
     */
    @JvmOverloads
    fun searchConversations(
        keyword: String,
        callback: PelroNixCallback<List<PelroNixConversationSearchResult>>,
        excludedContentTypes: List<String> = emptyList(),
        limit: Int = 50,
        offset: Int = 0,
    ) = read(
        "messages.searchConversations",
        params(
            "keyword" to keyword,
            "excludedContentTypes" to JSONArray(excludedContentTypes),
            "limit" to limit,
            "offset" to offset,
        ),
        callback,
    ) { json ->
        jsonList(json) { PelroNixConversationSearchResult.fromJson(it) }
    }

    /**
     * Asks for up to before messages ahead of the given sequence and up to after messages
     * following it, 20 each by default; the whole reply becomes one PelroNixMessagePage.
     */
    @JvmOverloads
    fun loadAround(
        conversationId: String,
        sequence: Long,
        callback: PelroNixCallback<PelroNixMessagePage>,
        before: Int = 20,
        after: Int = 20,
    ) = read(
        "messages.loadAround",
        params("conversationId" to conversationId, "sequence" to sequence, "before" to before, "after" to after),
        callback,
    ) { json -> PelroNixMessagePage.fromJson(json) }

    /**
     * The ids travel as one JSON array, and the reply array is decoded element by element, so the
     * result keeps the reply's order.
     */
    fun getMany(clientMessageIds: List<String>, callback: PelroNixCallback<List<PelroNixMessage>>) = read(
        "messages.getMany",
        params("clientMessageIds" to JSONArray(clientMessageIds)),
        callback,
    ) { json ->
        jsonList(json, ::messageFromJson)
    }

    @JvmOverloads
    fun load(
        conversationId: String,
        callback: PelroNixCallback<PelroNixMessagePage>,
        limit: Int = 50,
        cursorJson: String? = null,
    ) {
        // The cursor arrives as JSON text, such as one kept from an earlier page, and is parsed
        // before the request is built; a null cursorJson gives a null cursor.
        val cursor = try {
            cursorJson?.let(::JSONObject)
        } catch (e: Exception) {
            // The JSONObject constructor throws on malformed text. The error is posted to the main
            // looper, so the callback runs on the main thread rather than inside this call, and
            // return skips read, so no request is made.
            Handler(Looper.getMainLooper()).post { callback.complete(null, PelroNixError("invalid_history_cursor", "历史游标不合法")) }
            return
        }
        read(
            "messages.load",
            params("conversationId" to conversationId, "limit" to limit, "cursor" to cursor),
            callback,
        ) { json -> PelroNixMessagePage.fromJson(json) }
    }

    /**
     * Pages by beforeSequence and decodes a plain message list rather than a PelroNixMessagePage,
     * so no cursor comes back to continue from.
     */
    @JvmOverloads
    fun cachedPage(
        conversationId: String,
        callback: PelroNixCallback<List<PelroNixMessage>>,
        limit: Int = 50,
        beforeSequence: Long? = null,
    ) = read(
        "messages.cachedPage",
        params("conversationId" to conversationId, "limit" to limit, "beforeSequence" to beforeSequence),
        callback,
    ) { json ->
        jsonList(json, ::messageFromJson)
    }

    /**
     * Uses the loadMessage operation. A reply of the literal text null maps to a null message, and
     * any other reply must be a message object.
     */
    fun get(clientMessageId: String, callback: PelroNixCallback<PelroNixMessage?>) = read(
        "loadMessage",
        params("clientMessageId" to clientMessageId),
        callback,
    ) { json -> if (json == "null") null else messageFromJson(json) }

    /**
     * Skips read and write and passes the whole message to the SDK's sendMessage.
     */
    fun send(message: PelroNixMessage, callback: PelroNixCallback<String>) {
        sdk.sendMessage(message, callback)
    }

    /**
     * Retry and revoke each name a single message by client id.
     */
    fun retry(clientMessageId: String, callback: PelroNixCallback<String>) = write(
        "messages.retry",
        params("clientMessageId" to clientMessageId),
        callback,
    )

    fun revoke(clientMessageId: String, callback: PelroNixCallback<String>) = write(
        "messages.revoke",
        params("clientMessageId" to clientMessageId),
        callback,
    )

    /**
     * Takes a conversation id plus a JSON array of client ids; deleteForAll below takes the same
     * shape and differs only in its operation name.
     */
    fun deleteForCurrentUser(
        conversationId: String,
        clientMessageIds: List<String>,
        callback: PelroNixCallback<String>,
    ) = write(
        "messages.deleteForCurrentUser",
        params("conversationId" to conversationId, "clientMessageIds" to JSONArray(clientMessageIds)),
        callback,
    )

    fun deleteForAll(
        conversationId: String,
        clientMessageIds: List<String>,
        callback: PelroNixCallback<String>,
    ) = write(
        "messages.deleteForAll",
        params("conversationId" to conversationId, "clientMessageIds" to JSONArray(clientMessageIds)),
        callback,
    )

    /**
     * Works on a whole conversation and sends no message ids.
     */
    fun clear(conversationId: String, callback: PelroNixCallback<String>) = write(
        "messages.clear",
        params("conversationId" to conversationId),
        callback,
    )
}
