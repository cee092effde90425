// Stand-in for the native IM core: answers each request NativeClient submits, from what earlier
// writes stored in the user's ImStore. Network work goes out as adapter effects that NativeClient
// carries out (http, socket.open, socket.send, session.refresh, cancel); their replies come back as
// adapter.* requests. Frames to other users travel through the IM server's socket.
package com.pelronix.standin

import java.io.File
import java.net.URLConnection
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ImCore(private val receive: (JSONObject) -> Unit) {
    companion object {
        const val REJECTED = -2
        const val QUEUE_FULL = -4

        /** Requests that wait while a connect is under way; more than this are refused as queue_full. */
        const val WAIT_CAPACITY = 32

        private val withoutSession = setOf(
            "initialize", "connect", "disconnect", "currentSession", "getSessionSnapshot", "getCapabilities", "getConnectionState",
        )
        private val methods = withoutSession + setOf(
            "refreshSession", "synchronize", "loadConversations", "loadMessages", "loadMessage", "sendMessage", "sendSignal",
            "setActiveConversation", "extensions.requestJson",
            "conversations.list", "conversations.refresh", "conversations.markRead", "conversations.update", "conversations.hide",
            "conversations.delete",
            "messages.search", "messages.searchConversations", "messages.loadAround", "messages.getMany", "messages.load",
            "messages.cachedPage", "messages.retry", "messages.revoke", "messages.deleteForCurrentUser", "messages.deleteForAll",
            "messages.clear",
            "contacts.refresh", "contacts.requests", "contacts.add", "contacts.accept", "contacts.reject",
            "groups.create", "groups.get", "groups.refresh", "groups.members", "groups.invite", "groups.remove",
            "groups.setAdministrators", "groups.setMembersMuted", "groups.transferOwnership", "groups.updateGovernance",
            "groups.setAllMuted", "groups.update", "groups.updateMyNickname", "groups.leave", "groups.disband", "groups.ensureActive",
            "groupLifecycles.list",
            "groupApplications.list", "groupApplications.approve", "groupApplications.reject",
            "pinnedMessages.pin", "pinnedMessages.list", "pinnedMessages.cancel",
            "attachments.upload", "attachments.refreshAccess",
        )
    }

    private var config: JSONObject? = null
    private var session: JSONObject? = null
    private var store: ImStore? = null
    private var connection = "disconnected"
    private var epoch = 0
    private var socketOpen = false
    private var opening: ((Boolean) -> Unit)? = null
    private var connecting: ((ImError?) -> Unit)? = null
    private val waiting = ArrayDeque<Pair<Long, JSONObject>>()
    private var effectIds = 0
    private val effects = mutableMapOf<String, (JSONObject) -> Unit>()
    private val progress = mutableMapOf<String, JSONObject>()
    private val unacknowledged = mutableMapOf<String, Long>()

    fun submit(requestId: Long, request: JSONObject): Int {
        val method = request.optString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        if (method.startsWith("adapter.")) {
            adapter(method.removePrefix("adapter."), params)
            return 0
        }
        if (method !in methods) return REJECTED
        if (connecting != null && method != "disconnect") {
            if (waiting.size >= WAIT_CAPACITY) return QUEUE_FULL
            waiting.addLast(requestId to request)
            return 0
        }
        handle(requestId, method, params)
        return 0
    }

    // Wire

    private fun result(requestId: Long, data: Any?) =
        receive(JSONObject().put("event", "result").put("requestId", requestId).put("data", data ?: JSONObject.NULL))

    private fun error(requestId: Long, error: ImError) = receive(
        JSONObject().put("event", "error").put("requestId", requestId).put(
            "error", JSONObject().put("code", error.code).put("message", error.message).put("recoverable", error.recoverable)
                .put("serverMessage", error.serverMessage),
        ),
    )

    private fun event(name: String, data: Any) = receive(JSONObject().put("event", name).put("data", data))

    private fun effect(kind: String, fields: JSONObject = JSONObject(), reply: ((JSONObject) -> Unit)? = null): String {
        val effectId = "e${++effectIds}"
        if (reply != null) effects[effectId] = reply
        receive(fields.put("event", "adapterEffect").put("kind", kind).put("epoch", epoch.toString()).put("effectId", effectId))
        return effectId
    }

    /** Answers with what work returns, or its failure; Pending means an effect or an ack answers later. */
    private fun settle(requestId: Long, work: () -> Any?) {
        try {
            val value = work()
            if (value !== Pending) result(requestId, value)
        } catch (failure: ImError) {
            error(requestId, failure)
        } catch (failure: Exception) {
            error(requestId, ImError("invalid_argument", "参数不合法：${failure.message}"))
        }
    }

    private fun adapter(method: String, params: JSONObject) {
        val current = params.optString("epoch") == epoch.toString()
        when (method) {
            "sessionResult", "httpResult" -> effects.remove(params.optString("effectId"))?.invoke(params)
            "uploadProgress" -> progress[params.optString("effectId")]?.let {
                event("uploadProgress", JSONObject(it.toString()).put("sent", params.optLong("sent")).put("total", params.optLong("total")))
            }
            "socketOpened" -> if (current) {
                socketOpen = true
                opening?.also { opening = null }?.invoke(true)
            }
            "socketClosed" -> if (current) {
                socketOpen = false
                val pending = opening
                opening = null
                if (pending != null) pending(false) else if (connection == "connected") setConnection("disconnected")
                failUnacknowledged()
            }
            "socketMessage" -> if (current) frame(JSONObject(params.getString("body")))
        }
    }

    // Requests

    private fun handle(requestId: Long, method: String, params: JSONObject) {
        if (method !in withoutSession && session == null) {
            error(requestId, ImError("session_unavailable", "请先连接有效用户登录态"))
            return
        }
        when (method) {
            "connect" -> connect(requestId, params)
            "refreshSession" -> renew(session!!, force = true) { renewed ->
                if (renewed == null) error(requestId, ImError("session_expired", "登录已过期"))
                else {
                    session = renewed
                    result(requestId, snapshot())
                }
            }
            "sendMessage" -> settle(requestId) { sendMessage(requestId, params.getJSONObject("message")) }
            "messages.retry" -> settle(requestId) { retry(requestId, params.getString("clientMessageId")) }
            "extensions.requestJson" -> settle(requestId) { extension(requestId, params) }
            "attachments.upload" -> settle(requestId) { upload(requestId, params) }
            "attachments.refreshAccess" -> settle(requestId) { refreshAccess(requestId, params) }
            else -> settle(requestId) { answer(method, params) }
        }
    }

    private object Pending

    private fun answer(method: String, params: JSONObject): Any? {
        val store = store
        return when (method) {
            "initialize" -> {
                config = JSONObject(params.toString())
                null
            }
            "disconnect" -> {
                connecting?.invoke(ImError("operation_cancelled", "连接已取消"))
                if (session != null) effect("cancel")
                epoch++
                session = null
                this.store = null
                socketOpen = false
                setConnection("disconnected")
                null
            }
            "currentSession", "getSessionSnapshot" -> snapshot()
            "getConnectionState" -> JSONObject().put("state", connection).put("userId", session?.optString("userId"))
            "getCapabilities" -> JSONObject().put("platform", "android")
                .put("clientMetadata", config?.optJSONObject("clientMetadata") ?: JSONObject())
                .put("features", JSONArray(listOf("messages", "conversations", "contacts", "groups", "groupApplications", "pinnedMessages", "attachments", "signals", "typing", "extensions")))
            "synchronize" -> JSONObject().put("state", connection).put("conversations", store!!.conversations.size)
                .put("messages", store.messages.size)
            "setActiveConversation" -> {
                val id = params.optString("conversationId").takeIf { it.isNotEmpty() }
                if (id != null) store!!.conversation(id).let { store.markRead(id, it.optLong("maxSeq")) }
                store!!.activeConversationId = id
                null
            }
            "loadConversations", "conversations.list" -> store!!.conversationList()
            "conversations.refresh" -> {
                event("conversationsChanged", JSONObject().put("count", store!!.conversationList().length()))
                null
            }
            "conversations.markRead" -> store!!.markRead(params.getString("conversationId"), params.getLong("readSequence")).let { null }
            "conversations.update" -> {
                val conversation = store!!.conversation(params.getString("conversationId"))
                if (params.has("pinned")) conversation.put("isPinned", if (params.getBoolean("pinned")) 1 else 0)
                if (params.has("muted")) conversation.put("receiveMsgOpt", if (params.getBoolean("muted")) 2 else 0)
                null
            }
            "conversations.hide" -> store!!.conversation(params.getString("conversationId")).put("hidden", true).let { null }
            "conversations.delete" -> store!!.deleteConversation(params.getString("conversationId")).let { null }
            "loadMessages" -> store!!.page(params.getString("conversationId"), 50, null)
            "messages.load" -> store!!.page(params.getString("conversationId"), params.optInt("limit", 50), params.optJSONObject("cursor"))
            "messages.loadAround" -> store!!.around(
                params.getString("conversationId"), params.getLong("sequence"), params.optInt("before", 20), params.optInt("after", 20),
            )
            "messages.cachedPage" -> {
                val cursor = if (params.has("beforeSequence")) JSONObject().put("beforeSeq", params.getLong("beforeSequence")) else null
                store!!.page(params.getString("conversationId"), params.optInt("limit", 50), cursor).getJSONArray("messages")
            }
            "loadMessage" -> store!!.messages[params.getString("clientMessageId")]
            "messages.getMany" -> params.getJSONArray("clientMessageIds").let { ids ->
                JSONArray((0 until ids.length()).mapNotNull { store!!.messages[ids.getString(it)] })
            }
            "messages.search" -> JSONArray(store!!.search(params).drop(params.optInt("offset")).take(params.optInt("limit", 50)))
            "messages.searchConversations" -> JSONArray(
                store!!.search(params.put("contentTypes", JSONArray())).groupBy { it.getString("conversationId") }
                    .map { (id, hits) -> JSONObject().put("conversationId", id).put("matchCount", hits.size).put("latestMessage", hits.first()) }
                    .drop(params.optInt("offset")).take(params.optInt("limit", 50)),
            )
            "messages.revoke" -> {
                val message = store!!.message(params.getString("clientMessageId"))
                if (message.optString("senderId") != session!!.getString("userId") || message.isNull("seq")) {
                    throw ImError("message_not_revocable", "只能撤回自己已发送的消息")
                }
                message.put("revokeInfo", JSONObject().put("operatorId", session!!.getString("userId")).put("revokedAt", System.currentTimeMillis()))
                store.put(message)
                sendQuietly(recipients(message), JSONObject().put("type", "revoke").put("message", message))
                message
            }
            "messages.deleteForCurrentUser" -> store!!.remove(params.getString("conversationId"), strings(params.getJSONArray("clientMessageIds"))).let { null }
            "messages.deleteForAll" -> {
                val conversationId = params.getString("conversationId")
                val ids = strings(params.getJSONArray("clientMessageIds"))
                val own = ids.mapNotNull { store!!.messages[it] }.filter { it.optString("senderId") == session!!.getString("userId") }
                if (own.size != ids.size) throw ImError("message_not_deletable", "只能为所有人删除自己发送的消息")
                own.firstOrNull()?.let { sendQuietly(recipients(it), JSONObject().put("type", "delete").put("conversationId", conversationId).put("clientMsgIds", JSONArray(ids))) }
                store!!.remove(conversationId, ids)
                null
            }
            "messages.clear" -> {
                val conversationId = params.getString("conversationId")
                store!!.conversation(conversationId)
                store.remove(conversationId, store.conversationMessages(conversationId).map { it.getString("clientMsgId") })
                null
            }
            "sendSignal" -> sendSignal(params)
            "contacts.refresh" -> JSONArray(store!!.contacts.values)
            "contacts.requests" -> JSONArray(store!!.contactRequests.values)
            "contacts.add" -> {
                val request = JSONObject().put("requestId", store!!.newId("cr")).put("userId", session!!.getString("userId"))
                    .put("nickname", store.nickname).put("avatar", store.avatar).put("description", params.optString("description"))
                    .put("requestVersion", 1).put("status", "pending").put("createdAt", System.currentTimeMillis())
                send(listOf(params.getString("userId")), JSONObject().put("type", "contactRequest").put("request", request))
                JSONObject().put("requestId", request.getString("requestId"))
            }
            "contacts.accept", "contacts.reject" -> {
                val userId = params.getString("userId")
                val request = store!!.contactRequests.values.firstOrNull {
                    it.getString("userId") == userId && (!params.has("requestId") || it.getString("requestId") == params.getString("requestId"))
                } ?: throw ImError("contact_request_not_found", "好友申请不存在")
                if (params.has("requestVersion") && params.getLong("requestVersion") != request.getLong("requestVersion")) {
                    throw ImError("contact_request_outdated", "好友申请已更新")
                }
                store.contactRequests.remove(request.getString("requestId"))
                val accepted = method == "contacts.accept"
                if (accepted) store.contacts[userId] = contact(userId, request.optString("nickname"), request.optString("avatar"))
                sendQuietly(
                    listOf(userId),
                    JSONObject().put("type", if (accepted) "contactAccepted" else "contactRejected")
                        .put("contact", contact(session!!.getString("userId"), store.nickname, store.avatar))
                        .put("description", params.optString("description")),
                )
                null
            }
            "groups.create" -> {
                val me = session!!.getString("userId")
                val nicknames = params.optJSONObject("memberNicknames") ?: JSONObject()
                val ids = strings(params.getJSONArray("memberUserIds")).filter { it != me }.distinct()
                val groupId = store!!.newId("g")
                val name = (listOf(store.nickname ?: me) + ids.map { nicknames.optString(it, it) }).joinToString("、")
                val group = JSONObject().put("groupId", groupId).put("groupName", name).put("ownerId", me).put("notice", "")
                    .put("introduction", "").put("groupingVerification", false).put("privacyGroups", false)
                    .put("allowPrivateChat", true).put("allPersonProhibitMsg", false).put("state", "active")
                val memberArray = JSONArray().put(store.newMember(me, store.nickname, "owner"))
                ids.forEach { memberArray.put(store.newMember(it, nicknames.optString(it, it), "member")) }
                store.applyGroup(group.put("memberCount", memberArray.length()), memberArray)
                publishGroup(groupId)
                group
            }
            "groups.get" -> store!!.group(params.getString("groupId"))
            "groups.refresh" -> JSONArray(store!!.groups.values)
            "groups.members" -> store!!.group(params.getString("groupId")).let { store.memberList(params.getString("groupId")) }
            "groups.invite" -> {
                val groupId = params.getString("groupId")
                val group = store!!.activeGroup(groupId)
                val nicknames = params.optJSONObject("memberNicknames") ?: JSONObject()
                val ids = strings(params.getJSONArray("memberUserIds")).filter { it !in store.members[groupId]!! }
                if (group.optBoolean("groupingVerification")) {
                    // Joining needs approval: each invitation waits as an application.
                    val pending = store.applications.getOrPut(groupId) { mutableListOf() }
                    ids.filter { id -> pending.none { it.getString("applicantUserId") == id } }.forEach {
                        pending += JSONObject().put("applicationId", store.newId("ga")).put("groupId", groupId)
                            .put("applicantUserId", it).put("applicantName", nicknames.optString(it, it))
                            .put("inviterId", session!!.getString("userId")).put("reason", params.optString("applicationReason"))
                            .put("status", "pending").put("createdAt", System.currentTimeMillis())
                    }
                    JSONObject().put("applications", ids.size)
                } else {
                    ids.forEach { store.members[groupId]!![it] = store.newMember(it, nicknames.optString(it, it), "member") }
                    publishGroup(groupId)
                    null
                }
            }
            "groups.remove" -> {
                val groupId = params.getString("groupId")
                store!!.managedGroup(groupId)
                val removed = strings(params.getJSONArray("memberUserIds"))
                if (removed.any { store.members[groupId]!![it]?.optString("role") == "owner" }) throw ImError("group_permission_denied", "不能移除群主")
                removed.forEach { store.members[groupId]!!.remove(it) }
                publishGroup(groupId, removed)
                null
            }
            "groups.setAdministrators" -> editMembers(params) { it.put("role", if (params.getBoolean("enabled")) "admin" else "member") }
            "groups.setMembersMuted" -> editMembers(params) { member ->
                val muted = params.getBoolean("muted")
                member.put("muted", muted).put(
                    "mutedUntil",
                    if (muted && params.has("durationMinutes")) System.currentTimeMillis() + params.getLong("durationMinutes") * 60_000 else JSONObject.NULL,
                )
            }
            "groups.transferOwnership" -> {
                val groupId = params.getString("groupId")
                val group = store!!.managedGroup(groupId, ownerOnly = true)
                val target = store.members[groupId]!![params.getString("memberUserId")] ?: throw ImError("group_member_not_found", "群成员不存在")
                target.put("role", "owner")
                store.members[groupId]!![session!!.getString("userId")]!!.put("role", "member")
                group.put("ownerId", target.getString("userId"))
                publishGroup(groupId)
                null
            }
            "groups.updateGovernance", "groups.setAllMuted" -> {
                val groupId = params.getString("groupId")
                val group = store!!.managedGroup(groupId)
                if (method == "groups.setAllMuted") group.put("allPersonProhibitMsg", params.getBoolean("muted"))
                listOf("groupingVerification", "privacyGroups", "allowPrivateChat", "allPersonProhibitMsg")
                    .filter { method == "groups.updateGovernance" && params.has(it) }.forEach { group.put(it, params.getBoolean(it)) }
                publishGroup(groupId)
                null
            }
            "groups.update" -> {
                val groupId = params.getString("groupId")
                val group = store!!.managedGroup(groupId)
                if (params.has("name")) group.put("groupName", params.getString("name"))
                listOf("avatar", "notice", "introduction").filter { params.has(it) }.forEach { group.put(it, params.getString(it)) }
                publishGroup(groupId)
                null
            }
            "groups.updateMyNickname" -> {
                val groupId = params.getString("groupId")
                store!!.activeGroup(groupId)
                store.members[groupId]!![session!!.getString("userId")]!!.put("nicknameInGroup", params.getString("nickname"))
                publishGroup(groupId)
                null
            }
            "groups.leave" -> {
                val groupId = params.getString("groupId")
                store!!.activeGroup(groupId)
                val me = session!!.getString("userId")
                if (store.members[groupId]!![me]?.optString("role") == "owner") throw ImError("group_owner_cannot_leave", "群主需先转让群")
                store.members[groupId]!!.remove(me)
                store.setLifecycle(groupId, "left")
                publishGroup(groupId, listOf(me))
                null
            }
            "groups.disband" -> {
                val groupId = params.getString("groupId")
                store!!.managedGroup(groupId, ownerOnly = true).put("state", "dissolved")
                publishGroup(groupId)
                store.setLifecycle(groupId, "dissolved")
                null
            }
            "groups.ensureActive" -> store!!.activeGroup(params.getString("groupId")).let { JSONObject().put("groupId", it.getString("groupId")).put("state", "active") }
            "groupLifecycles.list" -> JSONArray(store!!.groups.keys.map { JSONObject().put("groupId", it).put("state", store.lifecycle(it)) })
            "groupApplications.list" -> {
                val groupId = params.getString("groupId")
                store!!.group(groupId)
                val page = params.optInt("page", 1).coerceAtLeast(1)
                val size = params.optInt("pageSize", 20).coerceAtLeast(1)
                JSONArray(store.applications[groupId].orEmpty().drop((page - 1) * size).take(size))
            }
            "groupApplications.approve", "groupApplications.reject" -> {
                val groupId = params.getString("groupId")
                store!!.managedGroup(groupId)
                val application = store.applications[groupId]?.firstOrNull { it.getString("applicantUserId") == params.getString("applicantUserId") }
                    ?: throw ImError("group_application_not_found", "入群申请不存在")
                store.applications[groupId]!!.remove(application)
                if (method == "groupApplications.approve") {
                    val applicant = application.getString("applicantUserId")
                    store.members[groupId]!![applicant] = store.newMember(applicant, params.optString("applicantName", application.optString("applicantName")), "member")
                    publishGroup(groupId)
                }
                null
            }
            "pinnedMessages.pin" -> store!!.pin(params.getString("conversationId"), params.getString("clientMessageId")).let { null }
            "pinnedMessages.list" -> JSONArray(store!!.pins.values.filter { it.getString("conversationId") == params.getString("conversationId") }
                .sortedByDescending { it.optLong("pinTime") })
            "pinnedMessages.cancel" -> {
                val pin = store!!.pins[params.getString("clientMessageId")]
                if (pin?.getString("conversationId") != params.getString("conversationId")) throw ImError("pinned_message_not_found", "置顶消息不存在")
                store.pins.remove(params.getString("clientMessageId"))
                null
            }
            else -> throw ImError("invalid_argument", "不支持的方法 $method")
        }
    }

    // Session and connection

    private fun snapshot(): Any = session?.let { JSONObject(it.toString()).apply { remove("accessToken") } } ?: JSONObject.NULL

    private fun setConnection(state: String) {
        connection = state
        event("connectionState", JSONObject().put("state", state).put("userId", session?.optString("userId")))
    }

    private fun connect(requestId: Long, params: JSONObject) {
        val config = config ?: return error(requestId, ImError("not_initialized", "SDK 尚未初始化"))
        val requested = params.getJSONObject("session")
        if (requested.optString("platform") != "android" || requested.optString("userId").isEmpty()) {
            return error(requestId, ImError("invalid_argument", "登录态不合法"))
        }
        if (session != null) effect("cancel")
        epoch++
        socketOpen = false
        connecting = { failure ->
            connecting = null
            if (failure == null) result(requestId, snapshot()) else error(requestId, failure)
            while (connecting == null && waiting.isNotEmpty()) waiting.removeFirst().let { (id, request) -> submit(id, request) }
        }
        setConnection("connecting")
        renew(requested) { fresh ->
            if (connecting == null) return@renew
            if (fresh == null) {
                session = null
                setConnection("disconnected")
                connecting?.invoke(ImError("session_expired", "登录已过期，续签失败"))
                return@renew
            }
            session = fresh
            store = ImStore.of(config.optString("baseDirectory"), config.optString("storageNamespace"), fresh.getString("userId")).apply {
                nickname = fresh.optString("nickname").takeIf { it.isNotEmpty() } ?: nickname
                avatar = fresh.optString("avatar").takeIf { it.isNotEmpty() } ?: avatar
            }
            openSocket(config, fresh) { opened ->
                setConnection(if (opened) "connected" else "disconnected")
                connecting?.invoke(if (opened) null else ImError("connection_unavailable", "无法连接到消息服务", recoverable = true))
            }
        }
    }

    /** Passes the session on, or asks the host for a new one when it has expired (or when forced). */
    private fun renew(current: JSONObject, force: Boolean = false, then: (JSONObject?) -> Unit) {
        val expired = !current.isNull("expiresAt") && current.optLong("expiresAt") <= System.currentTimeMillis()
        if (!expired && !force) return then(current)
        effect(
            "session.refresh",
            JSONObject().put("userId", current.getString("userId")).put("deviceCode", current.getString("deviceCode")).put("platform", "android"),
        ) { reply ->
            val renewed = reply.optJSONObject("session")
            then(renewed?.takeIf { it.optString("userId") == current.getString("userId") && it.optString("deviceCode") == current.getString("deviceCode") })
        }
    }

    private fun openSocket(config: JSONObject, session: JSONObject, then: (Boolean) -> Unit) {
        val open = { url: String ->
            opening = then
            effect("socket.open", JSONObject().put("url", url).put("protocols", JSONArray().put("pelronix.im.v1")))
            Unit
        }
        val socketUrl = config.getString("websocketUrl")
        if (!config.optBoolean("websocketTicketRequired", true)) {
            return open("$socketUrl?userId=${encode(session.getString("userId"))}&deviceCode=${encode(session.getString("deviceCode"))}")
        }
        http("POST", "/auth/ws-ticket", JSONObject().put("userId", session.getString("userId")).put("deviceCode", session.getString("deviceCode")).toString()) { reply ->
            val ticket = if (reply.optInt("status") == 200) runCatching { JSONObject(reply.getString("body")).getString("ticket") }.getOrNull() else null
            if (ticket == null) then(false) else open("$socketUrl?ticket=${encode(ticket)}")
        }
    }

    private fun http(method: String, path: String, body: String?, file: JSONObject? = null, reply: (JSONObject) -> Unit): String {
        val headers = JSONObject().put("Accept", "application/json")
            .put("Authorization", "Bearer ${session?.optString("accessToken")}")
        return effect(
            "http",
            JSONObject().put("url", config!!.getString("apiBaseUrl").trimEnd('/') + path).put("method", method).put("headers", headers)
                .put("body", body ?: JSONObject.NULL).put("file", file ?: JSONObject.NULL),
            reply,
        )
    }

    // Messages and frames

    private fun recipients(message: JSONObject): List<String> {
        val me = session!!.getString("userId")
        val groupId = message.optString("groupId")
        return if (groupId.isNotEmpty()) store!!.members[groupId]?.keys?.filter { it != me }.orEmpty()
        else listOf(if (message.optString("senderId") == me) message.optString("receiverId") else message.optString("senderId"))
    }

    private fun send(to: List<String>, frame: JSONObject) {
        if (!socketOpen) throw ImError("connection_unavailable", "消息服务未连接", recoverable = true)
        effect("socket.send", JSONObject().put("body", frame.put("to", JSONArray(to)).toString()))
    }

    private fun sendQuietly(to: List<String>, frame: JSONObject) {
        if (socketOpen && to.isNotEmpty()) send(to, frame)
    }

    private fun sendMessage(requestId: Long, message: JSONObject): Any {
        val store = store!!
        val me = session!!.getString("userId")
        val groupId = message.optString("groupId")
        val receiverId = message.optString("receiverId")
        val expected = when {
            groupId.isNotEmpty() -> ImStore.groupConversationId(groupId)
            receiverId.isNotEmpty() && receiverId != me -> ImStore.singleConversationId(me, receiverId)
            else -> null
        }
        if (expected == null || message.optString("conversationId") != expected || message.optString("clientMsgId").isEmpty()) {
            throw ImError("invalid_message", "消息字段不合法")
        }
        if (message.optString("clientMsgId") in store.messages) throw ImError("invalid_message", "消息已存在")
        if (groupId.isNotEmpty()) {
            val group = store.activeGroup(groupId)
            val member = store.members[groupId]!![me]
            if (member?.optBoolean("muted") == true || group.optBoolean("allPersonProhibitMsg") && member?.optString("role") == "member") {
                throw ImError("group_muted", "当前群聊禁止发言")
            }
        }
        message.put("senderId", me).put("senderName", store.nickname ?: message.opt("senderName"))
            .put("senderAvatar", store.avatar ?: message.opt("senderAvatar")).put("seq", JSONObject.NULL)
        if (message.optLong("sendTime") <= 0) message.put("sendTime", System.currentTimeMillis())
        return deliver(requestId, message)
    }

    private fun retry(requestId: Long, clientMessageId: String): Any {
        val message = store!!.message(clientMessageId)
        if (message.optString("sdkStatus") != "failed") throw ImError("message_not_retryable", "只有发送失败的消息可以重试")
        message.remove("failureCode")
        return deliver(requestId, message)
    }

    /** Stores the message as sending and hands it to the server, which answers with its seq; offline it fails. */
    private fun deliver(requestId: Long, message: JSONObject): Any {
        val store = store!!
        if (!socketOpen) {
            store.put(message.put("sdkStatus", "failed").put("failureCode", "connection_unavailable"))
            throw ImError("connection_unavailable", "消息服务未连接，消息发送失败", recoverable = true)
        }
        store.put(message.put("sdkStatus", "sending"))
        send(recipients(message), JSONObject().put("type", "message").put("message", message))
        unacknowledged[message.getString("clientMsgId")] = requestId
        return Pending
    }

    private fun failUnacknowledged() {
        unacknowledged.toMap().forEach { (clientMessageId, requestId) ->
            unacknowledged.remove(clientMessageId)
            store?.messages?.get(clientMessageId)?.let { store!!.put(it.put("sdkStatus", "failed").put("failureCode", "connection_unavailable")) }
            error(requestId, ImError("connection_unavailable", "消息服务连接中断，消息发送失败", recoverable = true))
        }
    }

    private fun sendSignal(params: JSONObject): Any {
        val me = session!!.getString("userId")
        val targetId = params.getString("targetId")
        val group = params.getString("targetKind") == "group"
        val to = if (group) store!!.members[targetId]?.keys?.filter { it != me } ?: throw ImError("group_not_found", "群组不存在") else listOf(targetId)
        val signal = JSONObject().put("f", me).put("t", targetId).put("tk", params.getString("targetKind")).put(
            "d",
            JSONObject().put("type", params.getString("type")).put("content", params.getJSONObject("content"))
                .put("clientMessageId", params.getString("clientMessageId")).put("qos", params.optBoolean("qos")),
        )
        send(to, JSONObject().put("type", "signal").put("signal", signal))
        return JSONObject().put("clientMessageId", params.getString("clientMessageId"))
    }

    private fun frame(frame: JSONObject) {
        val store = store ?: return
        when (frame.optString("type")) {
            "ack" -> {
                val message = store.messages[frame.getString("clientMsgId")] ?: return
                store.put(message.put("seq", frame.getLong("seq")).put("serverMsgId", frame.getString("serverMsgId")).put("sdkStatus", "sent"))
                unacknowledged.remove(frame.getString("clientMsgId"))?.let { result(it, message) }
            }
            "message", "revoke" -> {
                val message = frame.getJSONObject("message").put("sdkStatus", "sent")
                val groupId = message.optString("groupId")
                if (groupId.isNotEmpty() && groupId !in store.groups) return
                store.put(message)
                event(if (frame.optString("type") == "message") "message" else "messageRevoked", message)
            }
            "delete" -> {
                store.remove(frame.getString("conversationId"), strings(frame.getJSONArray("clientMsgIds")))
                event("messagesDeleted", frame)
            }
            "signal" -> event("signal", frame.getJSONObject("signal").put("self", false))
            "contactRequest" -> {
                val request = frame.getJSONObject("request")
                store.contactRequests[request.getString("requestId")] = request
                event("contactRequest", request)
            }
            "contactAccepted" -> {
                val contact = frame.getJSONObject("contact")
                store.contacts[contact.getString("userId")] = contact
                event("contactAccepted", contact)
            }
            "contactRejected" -> event("contactRejected", frame.getJSONObject("contact"))
            "group" -> {
                store.applyGroup(frame.getJSONObject("group"), frame.getJSONArray("members"))
                event("groupChanged", frame.getJSONObject("group"))
            }
        }
    }

    private fun publishGroup(groupId: String, removed: List<String> = emptyList()) {
        val store = store!!
        val group = store.group(groupId).put("memberCount", store.members[groupId]!!.size)
        store.setLifecycle(groupId, store.lifecycle(groupId))
        val to = (store.members[groupId]!!.keys + removed).distinct().filter { it != session!!.getString("userId") }
        sendQuietly(to, JSONObject().put("type", "group").put("group", group).put("members", store.memberList(groupId)))
    }

    private fun editMembers(params: JSONObject, edit: (JSONObject) -> Unit): Any? {
        val groupId = params.getString("groupId")
        store!!.managedGroup(groupId)
        strings(params.getJSONArray("memberUserIds")).forEach {
            edit(store!!.members[groupId]!![it] ?: throw ImError("group_member_not_found", "群成员不存在"))
        }
        publishGroup(groupId)
        return null
    }

    private fun contact(userId: String, nickname: String?, avatar: String?) =
        JSONObject().put("id", userId).put("userId", userId).put("nickname", nickname?.takeIf { it.isNotEmpty() } ?: userId).put("avatar", avatar)

    // HTTP-backed requests

    private fun extension(requestId: Long, params: JSONObject): Any {
        val method = params.getString("method").uppercase()
        val path = params.getString("path")
        if (!path.startsWith("/") || method !in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) throw ImError("invalid_argument", "扩展请求参数不合法")
        val query = params.optJSONObject("query")?.let { q -> q.keys().asSequence().joinToString("&") { "${encode(it)}=${encode(q.get(it).toString())}" } }
        http(method, path + (query?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: ""), params.optJSONObject("body")?.toString()) { reply ->
            val status = reply.optInt("status")
            val body = reply.optString("body")
            when {
                status == 0 -> error(requestId, ImError("network_unavailable", "网络不可用", recoverable = true))
                status !in 200..299 -> error(requestId, ImError("extension_request_failed", "扩展请求失败（$status）").also { it.serverMessage = body })
                else -> settle(requestId) { if (body.isBlank()) null else JSONTokener(body).nextValue() }
            }
        }
        return Pending
    }

    private fun upload(requestId: Long, params: JSONObject): Any {
        val path = params.getString("filePath")
        val name = params.optString("fileName").takeIf { it.isNotEmpty() } ?: File(path).name
        val mimeType = params.optString("mimeType").takeIf { it.isNotEmpty() } ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        var effectId = ""
        effectId = http("POST", "/attachments", null, JSONObject().put("path", path).put("name", name).put("mimeType", mimeType)) { reply ->
            progress.remove(effectId)
            val status = reply.optInt("status")
            when {
                reply.has("errorCode") -> error(requestId, ImError(reply.getString("errorCode"), "附件文件不可用"))
                status !in 200..299 -> error(requestId, ImError("attachment_upload_failed", "附件上传失败（$status）", recoverable = status == 0))
                else -> settle(requestId) { JSONObject(reply.getString("body")) }
            }
        }
        progress[effectId] = JSONObject().put("clientTag", params.optString("clientTag")).put("fileName", name)
        return Pending
    }

    private fun refreshAccess(requestId: Long, params: JSONObject): Any {
        val message = store!!.message(params.getString("clientMessageId"))
        val attachmentId = params.getString("attachmentId")
        val content = runCatching { JSONObject(message.optString("content")) }.getOrNull()
        if (message.getString("conversationId") != params.getString("conversationId") || content?.optString("ossId") != attachmentId) {
            throw ImError("attachment_not_found", "消息中没有该附件")
        }
        http("GET", "/attachments/${encode(attachmentId)}/access", null) { reply ->
            if (reply.optInt("status") != 200) return@http error(requestId, ImError("attachment_access_failed", "附件访问刷新失败", recoverable = true))
            settle(requestId) {
                content.put("url", JSONObject(reply.getString("body")).getString("url"))
                store!!.put(message.put("content", content.toString()))
                message
            }
        }
        return Pending
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
}
