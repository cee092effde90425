/*
 * Wraps a NativeClient as the app-facing IM runtime. Each operation builds a JSON params object
 * and forwards it with a method name through native.request, and the result or error reaches the
 * caller's callback. Events from the native client fan out to the registered listeners until the
 * closed flag is set. connect, disconnect and close run inside lifecycle.change blocks, and every
 * path through them calls finish. The manager objects are built with this instance.
 */
package com.pelronix.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Entry point to the IM runtime.
 */
class PelroNixSdk @JvmOverloads constructor(
    context: Context,
    sessionProvider: PelroNixSessionProvider? = null,
    listener: PelroNixEventListener? = null,
) : Closeable {
    /**
     * Absolute path of the app's files directory, used by initialize when the config gives no
     * baseDirectory.
     */
    private val directory = context.applicationContext.filesDir.absolutePath
    /**
     * Copy-on-write, so subscribing or unsubscribing during event dispatch does not disturb an
     * iteration already in progress.
     */
    private val listeners = CopyOnWriteArrayList<PelroNixEventListener>()
    /**
     * Set once by close; after that, events are dropped and subscribe no longer adds listeners.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Holds the lifecycle observers and the change blocks that connect, disconnect and close run
     * inside.
     */
    private val lifecycle = PelroNixLifecycle()
    /**
     * The closed check runs on every event, so an event arriving after close reaches no listener
     * even if the list were refilled.
     */
    private val native = NativeClient(sessionProvider) { event ->
        if (!closed.get()) listeners.forEach { it.onEvent(event) }
    }

    /**
     * The constructor listener is stored unwrapped, so no subscribe handle can remove it; only
     * close clears it.
     */
    init {
        if (listener != null) listeners.add(listener)
    }

    /** Conversation operations. */
    val conversationManager = PelroNixConversations(this)

    /** Message operations. */
    val messageManager = PelroNixMessages(this)

    /** Contact operations. */
    val contacts = PelroNixContacts(this)

    /** Group operations. */
    val groups = PelroNixGroups(this)

    /** Group-application operations. */
    val groupApplications = PelroNixGroupApplications(this)

    /** Pinned-message operations. */
    val pinnedMessages = PelroNixPinnedMessages(this)

    /** Attachment operations. */
    val attachments = PelroNixAttachments(this)

    /**
     * Kept as a Lazy so close can call isInitialized and avoid creating a typing object only to
     * close it.
     */
    private val typingDelegate = lazy { PelroNixTyping(this) }

    /** Typing signals, created on first use. */
    val typing: PelroNixTyping
        get() = typingDelegate.value

    /** Subscribes [listener]; closing the returned handle removes this subscription. */
    fun subscribe(listener: PelroNixEventListener): Closeable {
        // Wrapped so every subscription has its own identity for removal.
        val removable = PelroNixEventListener(listener::onEvent)
        // After close the wrapper is not added, but a handle is still returned, and closing that
        // handle does nothing.
        if (!closed.get()) {
            listeners.add(removable)
        }
        // Closing the handle again does nothing, because the wrapper is already gone from the
        // list.
        return Closeable {
            listeners.remove(removable)
        }
    }

    /** Registers a lifecycle observer. */
    fun addLifecycleObserver(observer: PelroNixLifecycleObserver): Closeable =
        lifecycle.add(observer)

    /**
     * Shared entry for code in this module; it adds nothing to the call before handing it to the
     * native client.
     */
    internal fun request(method: String, params: JSONObject, callback: PelroNixCallback<String>) =
        native.request(method, params, callback)

    /**
     * Initializes the runtime with storage and endpoint configuration.
     */
    fun initialize(config: PelroNixConfig, callback: PelroNixCallback<String>) {
        // clientMetadata is copied into a JSONObject, and baseDirectory falls back to the app's
        // files directory when the config leaves it null.
        native.request(
            "initialize",
            JSONObject()
                .put("baseDirectory", config.baseDirectory?.absolutePath ?: directory)
                .put("storageNamespace", config.storageNamespace)
                .put("apiBaseUrl", config.apiBaseUrl)
                .put("websocketUrl", config.websocketUrl)
                .put("websocketTicketRequired", config.websocketTicketRequired)
                .put("clientMetadata", JSONObject(config.clientMetadata)),
            callback,
        )
    }

    /**
     * Connects with [session]. The optional [databaseKeyHex] is passed to the runtime as the
     * key for the local database.
     */
    @JvmOverloads
    fun connect(session: PelroNixSession, callback: PelroNixCallback<String>, databaseKeyHex: String? = null) =
        lifecycle.change("replaceSession") { finish ->
            native.request(
                "connect",
                JSONObject().put("session", session.json()).put("databaseKeyHex", databaseKeyHex),
            ) { value, error ->
                try {
                    // On success the observers are told before the caller's callback runs, and
                    // finish comes last.
                    if (error == null) {
                        // Lifecycle observers never see the access token.
                        lifecycle.ready(session.json().apply { remove("accessToken") }.toString())
                        // The connect result is passed through unchanged.
                        callback.complete(value, error)
                        finish()
                    } else if (error.code == "connection_unavailable") {
                        // On connection_unavailable, the runtime may still hold this session. The
                        // reply is checked, and the caller still gets the original error. Any
                        // error from currentSession is ignored.
                        native.request("currentSession", JSONObject()) { stateValue, _ ->
                            val state = stateValue?.let { runCatching { JSONObject(it) }.getOrNull() }
                            // finish sits in a finally here because this branch finishes inside
                            // the nested callback, not in the outer block.
                            try {
                                // For example, with session userId "u1" and deviceCode "d1", a
                                // reply {"userId":"u1","deviceCode":"d1"} marks the lifecycle
                                // ready. An unparseable reply gives a null state, and then no
                                // ready is signalled.
                                if (!closed.get() &&
                                    state?.optString("userId") == session.userId &&
                                    state.optString("deviceCode") == session.deviceCode
                                ) {
                                    // The runtime's own session state is passed on here, not the
                                    // caller's session object.
                                    lifecycle.ready(state.toString())
                                }
                                // The caller always sees the original connection_unavailable
                                // error, even when the lifecycle was marked ready.
                                callback.complete(value, error)
                            } finally {
                                // Runs even if the callback throws.
                                finish()
                            }
                        }
                    } else {
                        // Any other error goes straight to the caller without touching lifecycle
                        // state.
                        callback.complete(value, error)
                        // Called after the callback, as in the success branch.
                        finish()
                    }
                } catch (error: Throwable) {
                    // If ready, the callback or the nested request throws synchronously, finish
                    // still runs, and then the throwable is rethrown to the caller.
                    finish()
                    // Rethrown unchanged after finish has run.
                    throw error
                }
            }
        }

    /** Disconnects the current session. */
    fun disconnect(callback: PelroNixCallback<String>) =
        lifecycle.change("disconnect") { finish ->
            native.request("disconnect", JSONObject()) { value, error ->
                try { callback.complete(value, error) } finally { finish() }
            }
        }

    /** Requests a full synchronization. */
    fun synchronize(callback: PelroNixCallback<String>) =
        native.request("synchronize", JSONObject(), callback)

    /** Requests the runtime's capabilities. */
    fun capabilities(callback: PelroNixCallback<String>) =
        native.request("getCapabilities", JSONObject(), callback)

    /** Requests the current connection state. */
    fun getConnectionState(callback: PelroNixCallback<String>) =
        native.request("getConnectionState", JSONObject(), callback)

    /** Loads conversations. */
    fun conversations(callback: PelroNixCallback<String>) =
        native.request("loadConversations", JSONObject(), callback)

    /** Loads the messages of [conversationId]. */
    fun messages(conversationId: String, callback: PelroNixCallback<String>) =
        native.request("loadMessages", JSONObject().put("conversationId", conversationId), callback)

    /** Sends [message]; malformed fields are reported as `invalid_message`. */
    fun sendMessage(message: PelroNixMessage, callback: PelroNixCallback<String>) {
        // Anything thrown while building or sending, including from message.json(), becomes an
        // invalid_message error instead of an exception for the caller.
        try {
            // The message goes under a single "message" key.
            native.request("sendMessage", JSONObject().put("message", message.json()), callback)
        } catch (e: Exception) {
            // The error is posted to the main looper, so the callback runs later on the main
            // thread, not inside this call.
            Handler(Looper.getMainLooper()).post {
                // The value is null on this error path.
                callback.complete(null, PelroNixError("invalid_message", "消息字段不合法"))
            }
        }
    }

    /** Sends a signal under a generated client message id. */
    @JvmOverloads
    fun sendSignal(
        type: String,
        targetId: String,
        contentJson: String,
        callback: PelroNixCallback<String>,
        group: Boolean = false,
    ) = sendSignal(UUID.randomUUID().toString(), type, targetId, group, contentJson, callback)

    /** Sends a signal under the caller's [clientMessageId] with qos enabled. */
    fun sendSignal(
        clientMessageId: String,
        type: String,
        targetId: String,
        group: Boolean,
        contentJson: String,
        callback: PelroNixCallback<String>,
    ) = sendSignal(clientMessageId, type, targetId, group, contentJson, qos = true, callback)

    /** Sends a signal under the caller's [clientMessageId] with qos disabled. */
    fun sendEphemeralSignal(
        clientMessageId: String,
        type: String,
        targetId: String,
        group: Boolean,
        contentJson: String,
        callback: PelroNixCallback<String>,
    ) = sendSignal(clientMessageId, type, targetId, group, contentJson, qos = false, callback)

    /**
     * Both public overloads end here; only qos differs between sendSignal and sendEphemeralSignal.
     */
    private fun sendSignal(
        clientMessageId: String,
        type: String,
        targetId: String,
        group: Boolean,
        contentJson: String,
        qos: Boolean,
        callback: PelroNixCallback<String>,
    ) {
        // contentJson must parse as a JSON object. Text such as "[1]" or "hello" makes the
        // JSONObject constructor throw, and that is reported as invalid_signal.
        try {
            // targetKind is derived from group: true gives "group", false gives "user".
            native.request(
                "sendSignal",
                JSONObject()
                    .put("clientMessageId", clientMessageId)
                    .put("type", type)
                    .put("targetId", targetId)
                    .put("targetKind", if (group) "group" else "user")
                    .put("content", JSONObject(contentJson))
                    .put("qos", qos),
                callback,
            )
        } catch (e: Exception) {
            // As in sendMessage, the failure reaches the callback later on the main thread.
            Handler(Looper.getMainLooper()).post {
                // The value is null on this error path.
                callback.complete(null, PelroNixError("invalid_signal", "信令必须是 JSON 对象"))
            }
        }
    }

    /** Sends an extension JSON request through the runtime. */
    fun requestExtensionJson(
        method: String,
        path: String,
        queryJson: String?,
        bodyJson: String?,
        callback: PelroNixCallback<String>,
    ) {
        // queryJson and bodyJson are parsed only when non-null; a non-object string throws and
        // becomes invalid_argument.
        try {
            // Sent under the runtime method extensions.requestJson.
            native.request(
                "extensions.requestJson",
                params(
                    "method" to method,
                    "path" to path,
                    "query" to queryJson?.let(::JSONObject),
                    "body" to bodyJson?.let(::JSONObject),
                ),
                callback,
            )
        } catch (e: Exception) {
            // As above, the error is posted to the main looper rather than thrown.
            Handler(Looper.getMainLooper()).post {
                // The value is null on this error path.
                callback.complete(null, PelroNixError("invalid_argument", "扩展参数必须是 JSON 对象"))
            }
        }
    }

    /** Requests the current session. */
    fun getSessionSnapshot(callback: PelroNixCallback<String>) =
        native.request("currentSession", JSONObject(), callback)

    /** Asks the runtime to ensure that [groupId] is active. */
    fun ensureGroupActive(groupId: String, callback: PelroNixCallback<String>) =
        native.request("groups.ensureActive", params("groupId" to groupId), callback)

    /** Sets the active conversation. */
    fun setActiveConversation(conversationId: String?, callback: PelroNixCallback<String>) =
        native.request("setActiveConversation", params("conversationId" to conversationId), callback)

    /** Closes without a completion callback. */
    override fun close() = close { _, _ -> }

    /** Closes the native handle and clears local listeners. */
    fun close(callback: PelroNixCallback<String>) {
        // Typing is closed before the dispose change starts, and only if it was ever created.
        if (typingDelegate.isInitialized()) typing.close()
        // The closed flag and listener clearing happen inside the change block, not at the moment
        // close is called.
        lifecycle.change("dispose") { finish ->
            closed.set(true)
            // Drop listeners before the native close so no further events reach them.
            listeners.clear()
            // Lifecycle observers are cleared only after the native close reports back. finish
            // runs even if the callback throws.
            native.close { value, error ->
                lifecycle.clear()
                try { callback.complete(value, error) } finally { finish() }
            }
        }
    }
}
