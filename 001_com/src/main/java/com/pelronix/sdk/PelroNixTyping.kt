/*
 * Tracks typing indicators for single chats in both directions, on top of the SDK's event stream
 * and its ephemeral signals. On the way out, start and stop check the target against the signed-in
 * user and then send started or stopped signals, with started throttled per
 * account-and-conversation key. On the way in, signal events are filtered, ordered by occurredAt
 * and turned into typing events for listeners, and a 7 s main-looper timer emits a stop when no
 * fresh started arrives. Connection loss, session changes and close all go through reset, which
 * emits stops for active incoming typing and drops all per-key state.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Typing 前台输入通道（sig.typing.started/stopped，仅单聊）。
 *
 * 语义：started 发送按 5s 节流；对端 7s 内无新事件自动视为停止；
 * stopped 立即结束；发送侧由用户主动 [stop]。
 */
public class PelroNixTyping(private val sdk: PelroNixSdk) : Closeable, PelroNixLifecycleObserver {

    /**
     * Incoming expiry timers are posted on the main looper, so their runnables run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets a listener unsubscribe from inside its own callback while emit is
     * iterating.
     */
    private val listeners = CopyOnWriteArrayList<(PelroNixTypingEvent) -> Unit>()

    /** key: accountId|conversationId */
    private val lastStartedAt = mutableMapOf<String, Long>()

    /** 出站活跃会话；key: accountId|conversationId */
    private val activeOutbound = mutableMapOf<String, Outbound>()

    /** 入站活跃帧；key: accountId|conversationId */
    private val activeIncoming = mutableMapOf<String, PelroNixTypingEvent>()
    /**
     * Holds the one pending expiry runnable per key; the runnable compares itself against this
     * entry, so a replaced timer does nothing.
     */
    private val incomingTimers = mutableMapOf<String, Runnable>()
    /**
     * Highest occurredAt accepted per key; older frames are dropped, but an equal value is still
     * accepted.
     */
    private val lastIncomingOccurredAt = mutableMapOf<String, Long>()

    private var closed = false
    /**
     * Set from the session snapshot or from sessionReady; while it is null, every start or stop
     * fails and incoming signals are ignored.
     */
    private var currentUserId: String? = null

    private lateinit var eventSubscription: Closeable
    private lateinit var lifecycleSubscription: Closeable

    init {
        eventSubscription = sdk.subscribe(PelroNixEventListener { event -> handleEvent(event) })
        lifecycleSubscription = sdk.addLifecycleObserver(this)
        // If the snapshot JSON is null, unparsable or has a blank userId, currentUserId stays null
        // until sessionReady supplies one.
        sdk.getSessionSnapshot { json, _ ->
            if (!closed) {
                currentUserId = runCatching {
                    JSONObject(json ?: "{}").optString("userId").trim().takeIf { it.isNotBlank() }
                }.getOrNull()
            }
        }
    }

    /**
     * After close the listener is not stored, but a Closeable is still returned, so callers need
     * no special case.
     */
    public fun subscribe(listener: (PelroNixTypingEvent) -> Unit): Closeable {
        if (!closed) {
            listeners.add(listener)
        }
        return Closeable { listeners.remove(listener) }
    }

    /** 发 started；内部 5s 节流（仅在已越过节流窗口时向管线发包，否则回调成功且不发包）。 */
    @JvmOverloads
    public fun start(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String> = PelroNixCallback { _, _ -> }
    ) {
        // On failure, validate has already completed the callback with a structured error.
        val ctx = validate(conversationId, peerUserId, callback) ?: return
        val key = key(ctx.accountId, ctx.conversationId)
        // The target is marked active even when the packet is throttled, so a later stop still
        // sends stopped.
        activeOutbound[key] = ctx
        val now = System.currentTimeMillis()
        // Example: the last send was at 1000 ms; a call at 4000 is 3000 < 5000 and is throttled,
        // while a call at 6500 sends and moves the window to 6500.
        lastStartedAt[key]?.let {
            if (now - it < START_THROTTLE_MS) {
                // 节流：视为成功但不发包。
                callback.complete(null, null)
                return
            }
        }
        // The timestamp is stored before the send, so repeated starts during an in-flight send are
        // throttled too.
        lastStartedAt[key] = now
        send(ctx, STARTED_ROUTE, now) { value, error ->
            if (error != null) {
                // 发送失败不锁节流（下次再试）。
                if (lastStartedAt[key] == now) lastStartedAt.remove(key)
                // Outbound is a data class, so this compares by value: a newer start for the same
                // target is also removed.
                if (activeOutbound[key] == ctx) activeOutbound.remove(key)
            }
            callback.complete(value, error)
        }
    }

    /** 主动 stopped：发包；无活动状态 → callback 成功无包；非法参数 → 对应结构化错误。 */
    @JvmOverloads
    public fun stop(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String> = PelroNixCallback { _, _ -> }
    ) {
        val ctx = validate(conversationId, peerUserId, callback) ?: return
        val key = key(ctx.accountId, ctx.conversationId)
        // Clearing the throttle means a start right after a stop sends immediately instead of
        // waiting out the 5 s window.
        val hadActive = activeOutbound.remove(key)
        lastStartedAt.remove(key)
        // This path is also taken when an earlier start failed, because the failure removed the
        // active entry.
        if (hadActive == null) {
            // 无活动：成功、无包。
            callback.complete(null, null)
            return
        }
        send(ctx, STOPPED_ROUTE, System.currentTimeMillis(), callback)
    }

    override fun sessionReady(json: String) {
        // The reset runs before the new user is stored, so the stop events it emits carry the
        // previous session's accountId.
        reset()
        val body = runCatching { JSONObject(json) }.getOrElse { JSONObject() }
        currentUserId = body.optString("userId").trim().takeIf { it.isNotBlank() }
    }

    override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
        // The user is cleared first, so a start or stop triggered by the stop events that reset
        // emits fails with session_unavailable.
        currentUserId = null
        reset()
        completion()
    }

    override fun close() {
        if (closed) return
        closed = true
        // The reset runs before the listeners are cleared, so subscribers still receive stop
        // events for active incoming typing.
        reset()
        listeners.clear()
        eventSubscription.close()
        lifecycleSubscription.close()
    }

    private data class Outbound(
        val accountId: String,
        val conversationId: String,
        val peerUserId: String
    )

    private fun validate(
        conversationId: String,
        peerUserId: String,
        callback: PelroNixCallback<String>
    ): Outbound? {
        if (closed) {
            callback.complete(null, PelroNixError("typing_disposed", "Typing 控制器已经释放"))
            return null
        }
        val accountId = currentUserId?.trim().orEmpty()
        val peer = peerUserId.trim()
        val cid = conversationId.trim()
        when {
            accountId.isEmpty() -> {
                callback.complete(null, PelroNixError("session_unavailable", "请先连接有效用户登录态"))
                return null
            }
            peer.isEmpty() || peer == accountId -> {
                callback.complete(null, PelroNixError("invalid_typing_target", "Typing 目标用户不合法"))
                return null
            }
            // Example: account "42" with peer "7" must use "si_7_42"; any other conversationId is
            // rejected.
            cid != singleConversationId(accountId, peer) -> {
                callback.complete(null, PelroNixError("typing_single_only", "Typing 仅支持与目标匹配的单聊会话"))
                return null
            }
        }
        return Outbound(accountId, cid, peer)
    }

    private fun send(
        ctx: Outbound,
        route: String,
        occurredAt: Long,
        callback: PelroNixCallback<String>
    ) {
        val payload = JSONObject()
            .put("conversationId", ctx.conversationId)
            .put("occurredAt", occurredAt)
        // The signal id joins account, conversation, timestamp and a random UUID, so two sends in
        // the same millisecond still get distinct ids.
        sdk.sendEphemeralSignal(
            "typing:${ctx.accountId}:${ctx.conversationId}:$occurredAt:${UUID.randomUUID()}",
            route,
            ctx.peerUserId,
            false,
            payload.toString(),
            callback
        )
    }

    private fun handleEvent(event: PelroNixEvent) {
        if (closed) return
        when (event.name) {
            "connectionState" -> {
                val state = runCatching { JSONObject(event.json).optString("state") }.getOrNull().orEmpty()
                // Any other state, including a missing field or unparsable JSON (both giving an
                // empty string), drops all typing state.
                if (state != "connected") reset()
            }
            "signal" -> handleSignal(event.json)
        }
    }

    private fun handleSignal(json: String) {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return
        // Accepts the signal either wrapped under "data" or at the root.
        val signal = root.optJSONObject("data") ?: root
        val d = signal.optJSONObject("d") ?: return
        val type = d.optString("type")
        if (type != STARTED_ROUTE && type != STOPPED_ROUTE) return
        val accountId = currentUserId ?: return
        val from = signal.optString("f").trim()
        // 路由/身份硬校验：目的人=自己、tk=user、f 非空且 f!=自己、非自己多端。
        if (accountId.isEmpty()) return
        if (signal.optString("t") != accountId) return
        if (signal.optString("tk") != "user") return
        if (from.isEmpty() || from == accountId) return
        if (signal.optBoolean("self")) return

        val content = d.optJSONObject("content") ?: return
        val conversationId = content.optString("conversationId").trim()
        // The conversation must be the single chat between this user and the sender; frames for
        // other chats are dropped.
        if (conversationId != singleConversationId(accountId, from)) return
        val occurredAt = content.optLong("occurredAt")
        // A missing occurredAt reads as 0 and is dropped.
        if (occurredAt <= 0) return

        val key = key(accountId, conversationId)
        val last = lastIncomingOccurredAt[key]
        // Example: after a frame at 2000, a frame at 1500 is ignored, while another at 2000 is
        // processed and restarts the timer.
        if (last != null && occurredAt < last) return
        lastIncomingOccurredAt[key] = occurredAt

        // Any pending expiry is cancelled before either branch, so a stopped frame or a refreshed
        // started frame cannot be followed by a stale timeout.
        incomingTimers.remove(key)?.let { main.removeCallbacks(it) }

        if (type == STOPPED_ROUTE) {
            clearIncoming(key, occurredAt = occurredAt, emitStopped = true)
            return
        }

        // expiresAt is local time plus 7000 ms and lines up with the timer posted below.
        val state = PelroNixTypingEvent(
            accountId,
            conversationId,
            from,
            true,
            occurredAt,
            System.currentTimeMillis() + INCOMING_TTL_MS
        )
        activeIncoming[key] = state
        // Each accepted started frame emits again, so listeners see one event per frame, not only
        // on the change.
        emit(state)

        val expiry = object : Runnable {
            override fun run() {
                if (incomingTimers[key] !== this) return
                incomingTimers.remove(key)
                val typing = activeIncoming.remove(key) ?: return
                // A timeout stop keeps the last started occurredAt, because no stopped frame
                // supplied a new one.
                emit(typing.copy(isTyping = false, expiresAt = null))
            }
        }
        incomingTimers[key] = expiry
        main.postDelayed(expiry, INCOMING_TTL_MS)
    }

    private fun clearIncoming(key: String, occurredAt: Long, emitStopped: Boolean) {
        incomingTimers.remove(key)?.let { main.removeCallbacks(it) }
        // A stopped frame with no active typing emits nothing, but its timestamp has already been
        // recorded for ordering.
        val existing = activeIncoming.remove(key) ?: return
        if (emitStopped) {
            emit(existing.copy(isTyping = false, occurredAt = occurredAt, expiresAt = null))
        }
    }

    private fun emit(state: PelroNixTypingEvent) {
        // Listeners are called synchronously on whichever thread delivered the event or fired the
        // timer.
        listeners.forEach { it(state) }
    }

    private fun reset() {
        incomingTimers.values.forEach { main.removeCallbacks(it) }
        incomingTimers.clear()
        // The values are copied before emitting so the map is not iterated while listeners run.
        activeIncoming.values.toList().forEach { typing ->
            emit(typing.copy(isTyping = false, expiresAt = null))
        }
        activeIncoming.clear()
        // Clearing the ordering stamps lets frames with older occurredAt values be accepted again
        // after a reconnect or a new session.
        lastIncomingOccurredAt.clear()
        lastStartedAt.clear()
        activeOutbound.clear()
    }

    private fun key(accountId: String, conversationId: String): String =
        "$accountId|$conversationId"

    public companion object {
        public const val STARTED_ROUTE: String = "sig.typing.started"
        public const val STOPPED_ROUTE: String = "sig.typing.stopped"

        private const val START_THROTTLE_MS = 5_000L
        private const val INCOMING_TTL_MS = 7_000L

        /** 单聊会话 ID：两端均为整数时按数值升序，否则按字典序升序；返回 si_<小>_<大>。 */
        private fun singleConversationId(a: String, b: String): String {
            val la = a.toBigIntegerOrNull()
            val lb = b.toBigIntegerOrNull()
            // Example: "9" and "10" are both integers, so the result is si_9_10, while plain
            // string order would put "10" first; "bob" and "alice" give si_alice_bob.
            val ascending = if (la != null && lb != null) la <= lb else a <= b
            return if (ascending) "si_${a}_${b}" else "si_${b}_${a}"
        }
    }
}
