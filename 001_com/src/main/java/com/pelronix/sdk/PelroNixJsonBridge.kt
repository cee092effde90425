/*
 * Exposes PelroNixSdk instances to a host that exchanges only JSON strings, keeping each instance
 * under a random id. create builds an SDK from config JSON, forwards its events and
 * session-renewal requests to the host's receive callback, and registers an Entry for it. invoke
 * looks up that Entry and answers each call with an ok/data/error envelope, and destroy fails
 * pending renewals and closes the instance. All registry access runs on the main looper: calls
 * made on other threads are reposted there, and create and client block until the result is ready.
 */
package com.pelronix.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.json.JSONTokener

object PelroNixJsonBridge {
  /**
   * renewals is the same map the refresh lambda fills as waits, so bridge.sessionResult,
   * disconnect and destroy can settle the completions it holds.
   */
  private data class Entry(
    val sdk: PelroNixSdk,
    val renewals: MutableMap<String, PelroNixCallback<PelroNixSession>>,
    val subscription: Closeable,
  )

  private val main = Handler(Looper.getMainLooper())
  /**
   * Read and written only on the main looper, so it has no locking.
   */
  private val entries = mutableMapOf<String, Entry>()

  @JvmStatic
  fun create(context: Context, configJson: String, receive: (String) -> Unit): String {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // Blocks the calling thread until the main looper has run create, then returns its id.
      return onMain { create(context, configJson, receive) }
    }

    val data = JSONObject(configJson)
    val clientMetadata = data.optJSONObject("clientMetadata")
    /**
     * Only string values are kept, e.g. {"os":"14","hostId":7} yields just os to "14", because 7
     * is not a String.
     */
    val metadata = listOf("runtime", "framework", "os", "hostId").mapNotNull { key ->
      val value = clientMetadata?.opt(key) as? String
      value?.let { key to it }
    }.toMap()
    // Required keys are read before the SDK exists, so a config that lacks one leaves nothing open.
    val config = PelroNixConfig(
      data.getString("apiBaseUrl"),
      data.getString("websocketUrl"),
      data.getString("storageNamespace"),
      clientMetadata = metadata,
    )
    val id = UUID.randomUUID().toString()
    val waits = mutableMapOf<String, PelroNixCallback<PelroNixSession>>()
    val client = PelroNixSdk(
      context,
      { binding, completion ->
        // Asks the host for a renewed session and fails the request if no answer arrives within 30 seconds.
        val requestId = UUID.randomUUID().toString()
        waits[requestId] = completion
        receive(
          JSONObject()
            .put("event", "bridgeRefresh")
            .put(
              "data",
              JSONObject()
                .put("requestId", requestId)
                .put("userId", binding.userId)
                .put("deviceCode", binding.deviceCode)
                .put("platform", binding.platform),
            )
            .toString(),
        )
        // The timeout and the host's answer both go through waits.remove, so whichever runs first
        // completes the request and the other finds nothing.
        main.postDelayed(
          {
            waits.remove(requestId)?.complete(null, PelroNixError("session_refresh_timeout", "登录续签超时"))
          },
          30_000,
        )
      },
    )
    /**
     * event.json is parsed back into a JSON value so it is nested in data rather than sent as a
     * quoted string.
     */
    val subscription = client.subscribe { event ->
      receive(
        JSONObject()
          .put("event", event.name)
          .put("data", JSONTokener(event.json).nextValue())
          .toString(),
      )
    }
    /**
     * Registered before initialize, so invoke and destroy find the id while initialization is
     * still pending.
     */
    entries[id] = Entry(client, waits, subscription)

    /**
     * On failure the entry stays registered, and bridgeReady carries ok false with the error code.
     */
    client.initialize(config) { _, error ->
      receive(
        JSONObject()
          .put("event", "bridgeReady")
          .put("data", JSONObject().put("ok", error == null).put("code", error?.code))
          .toString(),
      )
    }
    return id
  }

  @JvmStatic
  fun client(id: String): PelroNixSdk? = onMain { entries[id]?.sdk }

  @JvmStatic
  fun invoke(id: String, method: String, paramsJson: String, completion: (String) -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post { invoke(id, method, paramsJson, completion) }
      return
    }

    val callback = PelroNixCallback<String> { data, error ->
      val value: Any = data?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() } ?: JSONObject.NULL
      val failure = error?.let {
        JSONObject()
          .put("code", it.code)
          .put("message", it.message)
          .put("recoverable", it.recoverable)
          .put("serverMessage", it.serverMessage ?: JSONObject.NULL)
      } ?: JSONObject.NULL
      completion(
        JSONObject()
          .put("ok", error == null)
          .put("data", value)
          .put("error", failure)
          .toString(),
      )
    }

    val entry = entries[id]
    if (entry == null) {
      callback.complete(null, PelroNixError("disposed", "SDK 已销毁"))
      return
    }

    try {
      val params = JSONObject(paramsJson)
      when (method) {
        "connect" -> entry.sdk.connect(params.getJSONObject("session").session(), callback)
        "disconnect" -> {
          // Waiting renewals are failed with session_changed before disconnecting, so they do not
          // sit until their 30-second timeout.
          entry.renewals.values.toList().forEach {
            it.complete(
              null,
              PelroNixError("session_changed", "登录已切换"),
            )
          }
          entry.renewals.clear()
          entry.sdk.disconnect(callback)
        }
        "bridge.sessionResult" -> {
          // An unknown or timed-out requestId is ignored; a missing session completes the renewal
          // with null. The session is parsed first, so a bad one leaves the renewal to its timeout.
          val session = params.optJSONObject("session")?.session()
          entry.renewals.remove(params.getString("requestId"))?.complete(session, null)
          // The host's own call succeeds with null data whether or not the requestId matched.
          callback.complete(null, null)
        }
        else -> {
          // Rejected names reach the catch below and get the same invalid_argument reply as
          // malformed JSON.
          if (!publicMethod(method)) throw IllegalArgumentException()
          entry.sdk.request(method, params, callback)
        }
      }
    } catch (_: Exception) {
      // Reached by bad JSON, missing keys, a non-android session or any exception these calls
      // throw synchronously.
      callback.complete(null, PelroNixError("invalid_argument", "SDK 参数不合法"))
    }
  }

  @JvmStatic
  fun destroy(id: String, completion: () -> Unit) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post { destroy(id, completion) }
      return
    }
    // An unknown id still runs completion, so a second destroy returns normally.
    val entry = entries.remove(id) ?: run {
      completion()
      return
    }
    entry.renewals.values.toList().forEach { it.complete(null, PelroNixError("disposed", "SDK 已销毁")) }
    entry.renewals.clear()
    // Closed before the SDK, so the host gets no further events through this subscription during
    // shutdown.
    entry.subscription.close()
    entry.sdk.close { _, _ -> completion() }
  }

  private fun JSONObject.session(): PelroNixSession {
    // A session for any other platform throws and ends as invalid_argument.
    require(getString("platform") == "android")
    return PelroNixSession(
      userId = getString("userId"),
      accessToken = getString("accessToken"),
      deviceCode = getString("deviceCode"),
      expiresAt = if (isNull("expiresAt")) null else getLong("expiresAt"),
      nickname = optString("nickname"),
      avatar = optString("avatar"),
    )
  }

  // Allows the listed methods and single-level calls inside the listed namespaces.
  private fun publicMethod(method: String): Boolean {
    val direct = setOf("getCapabilities", "getConnectionState", "getSessionSnapshot", "currentSession", "refreshSession", "synchronize", "sendMessage", "sendSignal", "setActiveConversation")
    if (method in direct) return true
    val namespace = setOf("contacts", "groups", "groupApplications", "groupLifecycles", "conversations", "messages", "pinnedMessages", "attachments", "extensions")
    // For example, "messages.send" passes, while "messages.a.b" (two dots) and "admin.x" (unlisted
    // namespace) are rejected.
    return method.substringBefore('.') in namespace && method.count { it == '.' } == 1
  }

  /**
   * On the main looper the action runs inline; otherwise it is posted as a FutureTask and get
   * waits for it.
   */
  private fun <T> onMain(action: () -> T): T {
    if (Looper.myLooper() == Looper.getMainLooper()) return action()
    val task = FutureTask(action)
    main.post(task)
    return task.get()
  }
}
