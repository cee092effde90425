// Stand-in for the IM server behind apiBaseUrl and websocketUrl: a small working replacement on
// loopback (mockwebserver3 does the HTTP and WebSocket work). It issues socket tickets, relays
// frames from one user's socket to the target users' sockets (numbering each conversation's
// messages), stores uploads and answers extension requests by echoing them.
package com.pelronix.standin

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONObject
import org.json.JSONTokener

class ImServer : Closeable {
    private class Attachment(val name: String, val mimeType: String, val bytes: ByteArray)

    private val server = MockWebServer()
    private val tickets = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val sequences = ConcurrentHashMap<String, AtomicLong>()
    private val attachments = ConcurrentHashMap<String, Attachment>()

    val apiBaseUrl: String get() = server.url("/api").toString()
    val websocketUrl: String get() = server.url("/socket").toString().replaceFirst("http", "ws")

    fun start(): ImServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Closes every socket of userId, as when the server drops a user's connection. */
    fun kick(userId: String) {
        sockets.remove(userId)?.forEach { it.close(1001, "kicked") }
    }

    override fun close() = server.close()

    private fun json(value: Any, code: Int = 200) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(value.toString()).build()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        val user = request.headers["Authorization"]?.removePrefix("Bearer ")?.let(tokens::get)
        return when {
            path == "/socket" -> {
                val userId = url.queryParameter("ticket")?.let(tickets::remove) ?: url.queryParameter("userId")
                    ?: return json(JSONObject().put("message", "ticket required"), 401)
                MockResponse.Builder().webSocketUpgrade(relay(userId)).build()
            }
            path == "/api/auth/ws-ticket" && request.method == "POST" -> {
                val userId = JSONObject(request.body?.utf8() ?: "{}").getString("userId")
                request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] = userId }
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = userId
                json(JSONObject().put("ticket", ticket))
            }
            path == "/api/attachments" && request.method == "POST" -> upload(request)
            path.startsWith("/api/attachments/") -> {
                val id = path.removePrefix("/api/attachments/").substringBefore('/')
                val attachment = attachments[id] ?: return json(JSONObject().put("message", "attachment not found"), 404)
                if (path.endsWith("/access")) {
                    json(JSONObject().put("attachmentId", id).put("url", "${server.url("/api/attachments/$id")}?access=${UUID.randomUUID()}")
                        .put("expiresAt", System.currentTimeMillis() + 3_600_000))
                } else {
                    MockResponse.Builder().setHeader("Content-Type", attachment.mimeType).body(Buffer().write(attachment.bytes)).build()
                }
            }
            path.startsWith("/api/") -> {
                val query = JSONObject()
                url.queryParameterNames.forEach { query.put(it, url.queryParameter(it)) }
                val text = request.body?.utf8().orEmpty()
                json(JSONObject().put("method", request.method).put("path", path.removePrefix("/api")).put("query", query)
                    .put("body", if (text.isBlank()) JSONObject.NULL else JSONTokener(text).nextValue()).put("userId", user))
            }
            else -> json(JSONObject().put("message", "not found"), 404)
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.headers["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return json(JSONObject().put("message", "multipart body required"), 400)
        val part = MultipartReader(Buffer().write(request.body!!), boundary).nextPart()
            ?: return json(JSONObject().put("message", "file part required"), 400)
        val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: "file"
        val mimeType = part.headers["Content-Type"]?.substringBefore(';') ?: "application/octet-stream"
        val bytes = part.body.readByteArray()
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        attachments[id] = Attachment(name, mimeType, bytes)
        return json(JSONObject().put("attachmentId", id).put("url", server.url("/api/attachments/$id").toString())
            .put("fileName", "$id-$name").put("originalName", name).put("size", bytes.size).put("mimeType", mimeType).put("service", "local"))
    }

    private fun relay(userId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.getOrPut(userId) { ConcurrentHashMap.newKeySet() }.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            val to = frame.remove("to") as? org.json.JSONArray ?: return
            frame.put("from", userId)
            if (frame.optString("type") == "message") {
                val message = frame.getJSONObject("message")
                val seq = sequences.getOrPut(message.getString("conversationId")) { AtomicLong() }.incrementAndGet()
                message.put("seq", seq).put("serverMsgId", "m${seq}_${message.getString("clientMsgId")}")
                webSocket.send(JSONObject().put("type", "ack").put("clientMsgId", message.getString("clientMsgId"))
                    .put("seq", seq).put("serverMsgId", message.getString("serverMsgId")).toString())
            }
            for (index in 0 until to.length()) sockets[to.getString(index)]?.forEach { it.send(frame.toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets[userId]?.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[userId]?.remove(webSocket)
        }
    }
}
