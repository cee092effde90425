/*
 * Bridges a native core, loaded through JNI, to Android networking and to the main thread.
 * Requests are turned into JSON and submitted to native code on one serial executor thread. Native
 * code answers through receive with results, adapter effects or events. Effects make this client
 * run HTTP calls, a WebSocket and session renewals, whose outcomes go back into the core as
 * "adapter.*" requests tagged with the effect's epoch. The callback map, call set, socket fields
 * and handle are only touched on the serial thread. Callback completions and listener events reach
 * the main thread through a batched queue.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.BufferedSink
import okio.buffer

import org.json.JSONObject

/**
 * With no session provider, every session refresh reports a null session; with no listener, events
 * are dropped.
 */
class NativeClient(
    private val sessions: PelroNixSessionProvider?,
    private val listener: PelroNixEventListener?
) {
    companion object {
        init {
            // Runs once, when the class is first initialized, so the library is loaded before
            // nativeCreate is called.
            System.loadLibrary("pelronix_jni")
        }
    }

    /**
     * This single thread is the only one that touches callbacks, calls, socket, socketEpoch and
     * handle, which is why those fields use plain, unsynchronized collections.
     */
    private val serial = Executors.newSingleThreadExecutor { Thread(it, "pelronix-adapter") }
    private val main = Handler(Looper.getMainLooper())
    // Work for the main thread is queued and drained in small batches, so one
    // Handler post serves many queued items.
    private val mainQueue = ArrayDeque<() -> Unit>()
    private val mainQueueLock = Any()
    private var mainDrainScheduled = false
    /**
     * incrementAndGet makes the first id 1; ids are used as decimal string keys because receive
     * reads requestId with optString.
     */
    private val ids = AtomicLong(0)
    /**
     * Set once by close and checked both before queueing and again when queued work runs, so work
     * queued just before close is dropped or answered as disposed.
     */
    private val closed = AtomicBoolean(false)
    private val callbacks = mutableMapOf<String, PelroNixCallback<String>>()
    /**
     * Holds in-flight HTTP calls so cancelNetwork can cancel them; finished calls are removed on
     * the serial thread.
     */
    private val calls = mutableSetOf<Call>()
    /**
     * Redirects are not followed; the 30-second call timeout is replaced per call by each http
     * effect's timeoutMs.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private var socket: WebSocket? = null
    /**
     * Epoch of the effect that opened the current socket; socket.send only sends when its epoch
     * matches.
     */
    private var socketEpoch: String? = null
    /**
     * Construction throws IllegalStateException if native creation returns 0, so an instance never
     * exists without a native handle until close zeroes it.
     */
    private var handle: Long = nativeCreate().also {
        check(it != 0L) { "Native IM client could not be created" }
    }

    /**
     * The item is queued under the lock and a Handler message is posted only if no drain is
     * pending, so 100 quick calls while a drain is pending add no extra messages.
     */
    private fun postMain(work: () -> Unit) {
        val start = synchronized(mainQueueLock) {
            mainQueue.addLast(work)
            if (mainDrainScheduled) false else {
                mainDrainScheduled = true
                true
            }
        }
        // The post happens outside the lock; the flag already claims the drain, so no other caller
        // posts a second one.
        if (start) main.post { drainMain() }
    }

    private fun drainMain() {
        // Each pass runs at most 32 items or for about 4 ms. With 50 quick items, 32 run, a new
        // drain is posted, and the next pass runs the other 18 and then finds the queue empty.
        val deadline = SystemClock.uptimeMillis() + 4 // time budget in milliseconds
        repeat(32) {
            if (SystemClock.uptimeMillis() >= deadline) {
                // The flag stays set here because the reposted drain still owns the queue.
                main.post { drainMain() }
                return
            }
            val work = synchronized(mainQueueLock) {
                if (mainQueue.isEmpty()) {
                    // The flag is cleared under the same lock that postMain uses, so a concurrent
                    // postMain either adds its item before this check or sees the flag cleared and
                    // schedules a new drain.
                    mainDrainScheduled = false
                    return
                }
                mainQueue.removeFirst()
            }
            // Work runs outside the lock, so it can call postMain itself without blocking on
            // mainQueueLock.
            work()
        }
        // Yield the looper after a bounded batch instead of starving message processing.
        main.post { drainMain() }
    }

    /**
     * Drops work once closed; after serial.shutdown, execute throws RejectedExecutionException,
     * which is swallowed here.
     */
    private fun enqueue(work: () -> Unit) {
        if (closed.get()) return
        try {
            serial.execute { if (!closed.get()) work() }
        } catch (_: RejectedExecutionException) {
        }
    }

    fun request(method: String, params: JSONObject, callback: PelroNixCallback<String>?) {
        // Params are turned into text on the calling thread, so changes the caller makes to the
        // JSONObject afterwards are not sent.
        val json = params.toString()
        if (closed.get()) {
            callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) }
            return
        }
        try {
            serial.execute {
                if (closed.get()) {
                    callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) }
                    return@execute
                }
                val requestId = ids.incrementAndGet()
                // The callback is registered before submitting, and receive looks results up on
                // this same thread, so it is already in place when a result is handled.
                if (callback != null) callbacks[requestId.toString()] = callback
                val wire = JSONObject()
                    .put("method", method)
                    .put("params", JSONObject(json))
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val code = nativeSubmit(handle, requestId, wire)
                // A non-zero code means native code did not take the request: its callback is
                // removed and failed, with -4 giving a recoverable "queue_full" error and any
                // other code "native_request_rejected".
                if (code != 0) {
                    val pending = callbacks.remove(requestId.toString())
                    pending?.let {
                        deliver(it, null, PelroNixError(if (code == -4) "queue_full" else "native_request_rejected", "原生请求未入队", code == -4))
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // Reached when close shut down the executor between the closed check and execute.
            callback?.let { deliver(it, null, PelroNixError("disposed", "SDK 已销毁")) }
        }
    }

    // Called from native code with a result, an adapter effect or an event;
    // the message is handled on the serial executor.
    @Suppress("unused")
    private fun receive(bytes: ByteArray) {
        enqueue {
            val message = JSONObject(String(bytes, Charsets.UTF_8))
            when (message.optString("event")) {
                "result", "error" -> {
                    // Results for unknown or already completed ids are ignored; removing the entry
                    // means each callback completes at most once.
                    val callback = callbacks.remove(message.optString("requestId")) ?: return@enqueue
                    // serverMessage is kept only when it is a non-blank string; otherwise it stays
                    // unset.
                    val error = message.optJSONObject("error")?.let {
                        PelroNixError(
                            it.optString("code"),
                            it.optString("message"),
                            it.optBoolean("recoverable")
                        ).also { typed ->
                            typed.serverMessage =
                                (it.opt("serverMessage") as? String)?.takeIf { text -> text.isNotBlank() }
                        }
                    }
                    // Any JSON data value is passed as its text form; a missing data field gives
                    // null.
                    deliver(callback, message.opt("data")?.toString(), error)
                }
                "adapterEffect" -> try {
                    // effect throws on missing keys, since it reads them with getString; the catch
                    // below still answers the core in the shape it expects.
                    effect(message)
                } catch (_: Exception) {
                    // Report the failed effect so the core is not left waiting for it.
                    val epoch = message.optString("epoch")
                    // For example, a failed http effect is reported as status 0 with an empty
                    // body; cancel and unknown kinds report nothing.
                    when (message.optString("kind")) {
                        "session.refresh" -> adapter("sessionResult", epoch, JSONObject().put("effectId", message.optString("effectId")).put("session", JSONObject.NULL))
                        "http" -> adapter("httpResult", epoch, JSONObject().put("effectId", message.optString("effectId")).put("status", 0).put("body", ""))
                        "socket.open", "socket.send" -> adapter("socketClosed", epoch)
                        else -> Unit
                    }
                }
                else -> {
                    // The event's payload is its data as text, or the whole message when there is
                    // no data.
                    val event = PelroNixEvent(
                        message.getString("event"),
                        message.opt("data")?.toString() ?: message.toString()
                    )
                    // closed is checked again on the main thread because close may run after the
                    // event was queued.
                    postMain { if (!closed.get()) listener?.onEvent(event) }
                }
            }
        }
    }

    /**
     * Every completion goes through the main-thread queue, so callbacks run on the main thread in
     * the order they were posted.
     */
    private fun deliver(callback: PelroNixCallback<String>, value: String?, error: PelroNixError?) {
        postMain { callback.complete(value, error) }
    }

    /**
     * Only the first call does the teardown; later calls just complete their callback with no
     * value and no error.
     */
    fun close(callback: PelroNixCallback<String>?) {
        if (!closed.compareAndSet(false, true)) {
            callback?.let { deliver(it, null, null) }
            return
        }
        // Teardown runs on the serial thread after earlier queued work, which by then sees closed
        // and skips or reports disposed.
        serial.execute {
            cancelNetwork()
            val value = handle
            // The field is zeroed before nativeDestroy, and a zero value is skipped, so the native
            // handle is destroyed at most once.
            handle = 0
            if (value != 0L) nativeDestroy(value)
            // Requests still waiting for a result are failed with "operation_cancelled".
            callbacks.values.forEach { deliver(it, null, PelroNixError("operation_cancelled", "SDK 已销毁")) }
            callbacks.clear()
            // The OkHttp client belongs to this instance; release its pool and dispatcher.
            http.connectionPool.evictAll()
            http.dispatcher.executorService.shutdown()
            callback?.let { deliver(it, null, null) }
            // Shutdown lets this task finish and makes later execute calls throw, which enqueue
            // and request catch.
            serial.shutdown()
        }
    }

    /**
     * After this, socketEpoch is null, so a later socket.send for the old epoch matches nothing
     * and reports nothing.
     */
    private fun cancelNetwork() {
        socket?.cancel()
        socket = null
        socketEpoch = null
        calls.toList().forEach { it.cancel() }
        calls.clear()
    }

    /**
     * The epoch is captured per effect and passed to every report, so the core can tell which
     * effect an outcome belongs to.
     */
    private fun effect(event: JSONObject) {
        val epoch = event.getString("epoch")
        when (val kind = event.getString("kind")) {
            "cancel" -> cancelNetwork()

            "session.refresh" -> {
                val effectId = event.getString("effectId")
                val binding = PelroNixSessionBinding(
                    event.getString("userId"),
                    event.getString("deviceCode"),
                    event.getString("platform")
                )
                // Only the first answer for this effect is reported.
                val once = AtomicBoolean(false)
                // Only the first answer is reported, whether it comes from the provider or from
                // the exception fallback below.
                val callback = PelroNixCallback<PelroNixSession> { session, _ ->
                    if (once.compareAndSet(false, true)) {
                        adapter(
                            "sessionResult",
                            epoch,
                            JSONObject()
                                .put("effectId", effectId)
                                .put("session", session?.json() ?: JSONObject.NULL)
                        )
                    }
                }
                // Renewal runs on the main thread and is skipped if the client has been closed.
                postMain {
                    if (closed.get()) return@postMain
                    try {
                        if (sessions == null) {
                            callback.complete(null, null)
                        } else {
                            sessions.renew(binding, callback)
                        }
                    } catch (_: Exception) {
                        callback.complete(null, null)
                    }
                }
            }

            "socket.open" -> {
                // The previous socket is cancelled first; each listener reports with the epoch
                // captured when its socket was opened, so events from the old socket carry the old
                // epoch.
                socket?.cancel()
                // Protocols are joined with ", ", so ["a", "b"] becomes the header value "a, b".
                val protocols = event.getJSONArray("protocols")
                val request = Request.Builder()
                    .url(event.getString("url"))
                    .header(
                        "Sec-WebSocket-Protocol",
                        (0 until protocols.length()).joinToString(", ") { protocols.getString(it) }
                    )
                    .build()
                socketEpoch = epoch
                socket = http.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        adapter("socketOpened", epoch)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Messages larger than 16 MiB, counted as encoded bytes, are not passed
                        // on; the socket is cancelled instead.
                        if (text.toByteArray().size > 16 * 1024 * 1024) {
                            webSocket.cancel()
                            return
                        }
                        adapter("socketMessage", epoch, JSONObject().put("body", text))
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the peer's close with the same code; socketClosed is reported
                        // from onClosed.
                        webSocket.close(code, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        adapter("socketClosed", epoch)
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?
                    ) {
                        adapter("socketClosed", epoch)
                    }
                })
            }

            "socket.send" -> {
                // With a matching epoch, a missing socket or a send that returns false is reported
                // as socketClosed; with a different epoch, nothing is sent or reported.
                if (socketEpoch == epoch && socket?.send(event.getString("body")) != true) {
                    adapter("socketClosed", epoch)
                }
            }

            "http" -> {
                val request = Request.Builder().url(event.getString("url"))
                val headers = event.getJSONObject("headers")
                // header() replaces any earlier value with the same name, so each header key keeps
                // one value.
                headers.keys().forEach { request.header(it, headers.getString(it)) }
                val method = event.getString("method")
                val effectId = event.getString("effectId")
                val fileDescription = event.optJSONObject("file")
                val file = fileDescription?.let { File(it.getString("path")) }
                // A missing or unreadable attachment is answered at once with status 0 and an
                // errorCode, and no call is made.
                if (file != null && (!file.isFile || !file.canRead())) {
                    adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", 0).put("errorCode", if (!file.isFile) "attachment_file_missing" else "attachment_file_unreadable"))
                    return
                }
                // The size is read before the upload and returned with the response, but only for
                // uploads.
                val fileSize = file?.length()
                // An attachment gives a multipart body with progress reporting; GET and HEAD get
                // no body, because OkHttp rejects a body for them; any other method sends the body
                // as JSON text, with an empty string when the body is null.
                val body: RequestBody? = if (fileDescription != null && file != null) {
                    val multipart = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                            "file",
                            fileDescription.getString("name"),
                            file.asRequestBody(fileDescription.getString("mimeType").toMediaType())
                        )
                        .build()
                    // Wraps the multipart body to report upload progress while it is written.
                    object : RequestBody() {
                        override fun contentType(): MediaType = multipart.contentType()

                        override fun contentLength(): Long = multipart.contentLength()

                        override fun writeTo(sink: BufferedSink) {
                            val counted = CountingSink(
                                sink,
                                contentLength(),
                                this@NativeClient,
                                epoch,
                                effectId
                            ).buffer()
                            multipart.writeTo(counted)
                            // counted is a buffer over the counting sink, so without this flush
                            // the last buffered bytes would not reach CountingSink and the final
                            // progress report would not fire.
                            counted.flush()
                        }
                    }
                } else if (method == "GET" || method == "HEAD") {
                    null
                } else {
                    val text = if (event.isNull("body")) "" else event.getString("body")
                    text.toRequestBody("application/json".toMediaType())
                }
                val call = http.newCall(request.method(method, body).build())
                // The effect may set its own call timeout; cancelNetwork still cancels all in-flight calls.
                call.timeout().timeout(event.optLong("timeoutMs", 30_000L), TimeUnit.MILLISECONDS)
                // OkHttp callbacks run on its own threads, so removal from calls is sent back to
                // the serial thread.
                calls.add(call)
                call.enqueue(object : Callback {
                    override fun onFailure(finishedCall: Call, e: IOException) {
                        enqueue { calls.remove(finishedCall) }
                        // Failures, including cancellation by cancelNetwork, are reported as
                        // status 0 with an empty body.
                        adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", 0).put("body", ""))
                    }

                    override fun onResponse(finishedCall: Call, response: Response) {
                        // A body larger than 16 MiB is not read and is reported with status 0.
                        var body = ""
                        var status = 0
                        response.use {
                            try {
                                val source = it.body.source()
                                // request returns true only if more than 16 MiB can be buffered. A
                                // 10 MiB body returns false and is read in full, while a 20 MiB
                                // body leaves status 0 and body empty. Read errors also leave
                                // status 0.
                                if (!source.request(16L * 1024 * 1024 + 1)) {
                                    status = it.code
                                    body = String(source.readByteArray(), Charsets.UTF_8)
                                }
                            } catch (_: Exception) {
                            }
                        }
                        enqueue { calls.remove(finishedCall) }
                        adapter("httpResult", epoch, JSONObject().put("effectId", effectId).put("status", status).put("body", body).also { if (fileSize != null) it.put("fileSize", fileSize) })
                    }
                })
            }
        }
    }

    /**
     * Feeds an outcome back into the core as "adapter.<method>" with the epoch added to data. No
     * callback is attached, so no answer comes back. It is called from the serial thread, from
     * OkHttp threads and from the main thread.
     */
    internal fun adapter(method: String, epoch: String, data: JSONObject = JSONObject()) {
        request("adapter.$method", data.put("epoch", epoch), null)
    }

    private external fun nativeCreate(): Long
    /**
     * Returns 0 when native code accepts the message; request treats any other value as a
     * rejection.
     */
    private external fun nativeSubmit(handle: Long, requestId: Long, bytes: ByteArray): Int
    private external fun nativeDestroy(handle: Long)
}
