// Part of the native IM core stand-in: one user's local store (conversations, messages, groups,
// contacts, pins), kept per base directory, storage namespace and user for the life of the process.
package com.pelronix.standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ImError(val code: String, message: String, val recoverable: Boolean = false) : Exception(message) {
    var serverMessage: String? = null
}

class ImStore private constructor(val userId: String) {
    companion object {
        private val stores = mutableMapOf<String, ImStore>()

        @Synchronized
        fun of(directory: String, namespace: String, userId: String): ImStore =
            stores.getOrPut("$directory/$namespace/$userId") { ImStore(userId) }

        /** si_<smaller>_<larger>: numeric order when both ids are integers, otherwise text order. */
        fun singleConversationId(a: String, b: String): String {
            val numbers = a.toBigIntegerOrNull() to b.toBigIntegerOrNull()
            val ascending = if (numbers.first != null && numbers.second != null) numbers.first!! <= numbers.second!! else a <= b
            return if (ascending) "si_${a}_$b" else "si_${b}_$a"
        }

        fun groupConversationId(groupId: String) = "sg_$groupId"
    }

    var nickname: String? = null
    var avatar: String? = null
    var activeConversationId: String? = null
    val conversations = linkedMapOf<String, JSONObject>()
    val messages = linkedMapOf<String, JSONObject>()
    val groups = linkedMapOf<String, JSONObject>()
    val members = mutableMapOf<String, LinkedHashMap<String, JSONObject>>()
    val applications = mutableMapOf<String, MutableList<JSONObject>>()
    val contacts = linkedMapOf<String, JSONObject>()
    val contactRequests = linkedMapOf<String, JSONObject>()
    val pins = linkedMapOf<String, JSONObject>()

    // Conversations

    fun conversation(id: String): JSONObject = conversations[id] ?: throw ImError("conversation_not_found", "会话不存在")

    fun conversationList(): JSONArray = JSONArray(conversations.values.filter { !it.optBoolean("hidden") }
        .sortedWith(compareByDescending<JSONObject> { it.optInt("isPinned") }.thenByDescending { it.optLong("lastMessageTime") })
        .map { JSONObject(it.toString()).apply { remove("hidden") } })

    private fun newConversation(id: String, type: Int) = JSONObject().put("conversationId", id).put("conversationType", type)
        .put("minSeq", 0).put("maxSeq", 0).put("readSeq", 0).put("isPinned", 0).put("receiveMsgOpt", 0)

    private fun conversationFor(message: JSONObject): JSONObject {
        val id = message.getString("conversationId")
        val groupId = message.optString("groupId").takeIf { it.isNotEmpty() }
        if (groupId != null && id !in conversations) setLifecycle(groupId, "active")
        return conversations.getOrPut(id) {
            val peer = if (message.optString("senderId") == userId) message.optString("receiverId") else message.optString("senderId")
            newConversation(id, 1).put("userId", peer)
        }
    }

    fun markRead(conversationId: String, sequence: Long) {
        val conversation = conversation(conversationId)
        val read = minOf(sequence, conversation.optLong("maxSeq"))
        if (read > conversation.optLong("readSeq")) conversation.put("readSeq", read)
    }

    fun deleteConversation(conversationId: String) {
        conversation(conversationId)
        conversations.remove(conversationId)
        messages.values.removeAll { it.getString("conversationId") == conversationId }
        pins.values.removeAll { it.getString("conversationId") == conversationId }
    }

    // Messages

    fun message(clientMessageId: String): JSONObject = messages[clientMessageId] ?: throw ImError("message_not_found", "消息不存在")

    fun conversationMessages(conversationId: String): List<JSONObject> = messages.values
        .filter { it.getString("conversationId") == conversationId }
        .sortedWith(compareBy<JSONObject> { if (it.isNull("seq")) Long.MAX_VALUE else it.getLong("seq") }.thenBy { it.optLong("sendTime") })

    /** Stores a message (new or updated) and brings its conversation up to date. */
    fun put(message: JSONObject) {
        messages[message.getString("clientMsgId")] = message
        val conversation = conversationFor(message)
        conversation.remove("hidden")
        val peerName = message.optString("senderName").takeIf { message.optString("senderId") != userId && it.isNotEmpty() }
        if (conversation.optInt("conversationType") == 1 && peerName != null) conversation.put("name", peerName)
        if (!message.isNull("seq")) {
            val seq = message.getLong("seq")
            if (seq > conversation.optLong("maxSeq")) conversation.put("maxSeq", seq)
            if (conversation.optLong("minSeq") == 0L || seq < conversation.optLong("minSeq")) conversation.put("minSeq", seq)
            if (message.optString("senderId") == userId || activeConversationId == conversation.getString("conversationId")) markRead(conversation.getString("conversationId"), seq)
        }
        val last = conversationMessages(conversation.getString("conversationId")).lastOrNull() ?: return
        conversation.put("lastMessage", last.optString("content")).put("lastMessageType", last.optString("contentType", "txt"))
            .put("lastMessageTime", last.optLong("sendTime"))
    }

    fun remove(conversationId: String, clientMessageIds: List<String>) {
        clientMessageIds.forEach { id -> if (messages[id]?.getString("conversationId") == conversationId) messages.remove(id) }
        refreshLast(conversationId)
    }

    fun refreshLast(conversationId: String) {
        val conversation = conversations[conversationId] ?: return
        val last = conversationMessages(conversationId).lastOrNull()
        conversation.put("lastMessage", last?.optString("content")).put("lastMessageType", last?.optString("contentType", "txt"))
            .put("lastMessageTime", last?.optLong("sendTime"))
    }

    /** A page of history, oldest first, ending just before the cursor's beforeSeq. */
    fun page(conversationId: String, limit: Int, cursor: JSONObject?): JSONObject {
        val before = cursor?.optLong("beforeSeq", Long.MAX_VALUE) ?: Long.MAX_VALUE
        val all = conversationMessages(conversationId).filter {
            if (it.isNull("seq")) cursor == null else it.getLong("seq") < before
        }
        val page = all.takeLast(limit)
        val hasMore = all.size > page.size
        return JSONObject().put("messages", JSONArray(page)).put("hasMore", hasMore).put("complete", !hasMore)
            .put("repairedGap", false)
            .put("nextCursor", if (hasMore) JSONObject().put("beforeSeq", page.first().getLong("seq")) else JSONObject.NULL)
    }

    fun around(conversationId: String, sequence: Long, before: Int, after: Int): JSONObject {
        val all = conversationMessages(conversationId).filter { !it.isNull("seq") }
        val older = all.filter { it.getLong("seq") < sequence }
        val newer = all.filter { it.getLong("seq") > sequence }
        val page = older.takeLast(before) + all.filter { it.getLong("seq") == sequence } + newer.take(after)
        val hasMore = older.size > before
        return JSONObject().put("messages", JSONArray(page)).put("hasMore", hasMore).put("complete", newer.size <= after)
            .put("repairedGap", false)
            .put("nextCursor", if (hasMore && page.isNotEmpty()) JSONObject().put("beforeSeq", page.first().getLong("seq")) else JSONObject.NULL)
    }

    fun search(params: JSONObject): List<JSONObject> {
        val keyword = params.getString("keyword").lowercase()
        val types = strings(params.optJSONArray("contentTypes"))
        val excluded = strings(params.optJSONArray("excludedContentTypes"))
        val conversationId = params.optString("conversationId").takeIf { it.isNotEmpty() }
        return messages.values.filter {
            it.optString("content").lowercase().contains(keyword) && it.isNull("revokeInfo") &&
                (conversationId == null || it.getString("conversationId") == conversationId) &&
                (types.isEmpty() || it.optString("contentType") in types) && it.optString("contentType") !in excluded &&
                (params.isNull("sentAfter") || it.optLong("sendTime") >= params.getLong("sentAfter")) &&
                (params.isNull("sentBefore") || it.optLong("sendTime") <= params.getLong("sentBefore"))
        }.sortedByDescending { it.optLong("sendTime") }
    }

    // Groups

    fun group(groupId: String): JSONObject = groups[groupId] ?: throw ImError("group_not_found", "群组不存在")

    fun memberList(groupId: String): JSONArray = JSONArray(members[groupId]?.values ?: emptyList<JSONObject>())

    /** The group must be active and, for management, the current user its owner or an administrator. */
    fun managedGroup(groupId: String, ownerOnly: Boolean = false): JSONObject {
        val group = activeGroup(groupId)
        val role = members[groupId]?.get(userId)?.optString("role")
        if (role != "owner" && (ownerOnly || role != "admin")) throw ImError("group_permission_denied", "没有群管理权限")
        return group
    }

    fun activeGroup(groupId: String): JSONObject {
        val group = group(groupId)
        val state = lifecycle(groupId)
        if (state != "active") throw ImError("group_unavailable", "群聊已不可用（$state）")
        return group
    }

    fun lifecycle(groupId: String): String =
        conversations[groupConversationId(groupId)]?.optJSONObject("groupLifecycle")?.optString("state") ?: "active"

    fun setLifecycle(groupId: String, state: String) {
        val conversation = conversations.getOrPut(groupConversationId(groupId)) {
            newConversation(groupConversationId(groupId), 2).put("groupId", groupId)
        }
        conversation.put("groupName", groups[groupId]?.optString("groupName")).put("groupLifecycle", JSONObject().put("state", state))
    }

    /** Takes a group snapshot from its owner's side; a user no longer among the members sees the group as removed. */
    fun applyGroup(group: JSONObject, memberArray: JSONArray) {
        val groupId = group.getString("groupId")
        groups[groupId] = group
        members[groupId] = linkedMapOf<String, JSONObject>().apply {
            for (index in 0 until memberArray.length()) memberArray.getJSONObject(index).let { put(it.getString("userId"), it) }
        }
        val state = when {
            group.optString("state") == "dissolved" -> "dissolved"
            userId !in members[groupId]!! -> if (lifecycle(groupId) == "left") "left" else "removed"
            else -> "active"
        }
        setLifecycle(groupId, state)
    }

    fun newMember(userId: String, nickname: String?, role: String): JSONObject =
        JSONObject().put("userId", userId).put("nickname", nickname ?: userId).put("role", role).put("muted", false)

    // Pins

    fun pin(conversationId: String, clientMessageId: String): JSONObject {
        val message = message(clientMessageId)
        if (message.getString("conversationId") != conversationId) throw ImError("message_not_found", "消息不存在")
        val record = JSONObject(message.toString()).put("id", "pin-$clientMessageId").put("operatorId", userId)
            .put("pinTime", System.currentTimeMillis()).put("status", if (message.optString("sdkStatus") == "failed") 2 else 1)
            .put("conversationType", conversation(conversationId).optInt("conversationType"))
        record.remove("sdkStatus")
        pins[clientMessageId] = record
        return record
    }

    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

    private fun strings(array: JSONArray?): Set<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }.toSet()
}
