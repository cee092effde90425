/*
 * Drives the JS-facing client entry points (create, invoke and dispose) against an ImHarness
 * server, each answering through a UTSCallback that Host records as JSON. create() waits for
 * bridgeReady, start() returns at once and invoke() waits for the first reply. The tests cover
 * metadata passing, connection events and token hiding, and session renewal through bridgeRefresh
 * and bridge.sessionResult. They also cover the renewal timeout, refused methods and disposal.
 */
package uts.sdk.modules.pelronixSdk

import com.pelronix.sdk.ImHarness
import com.pelronix.sdk.PelroNixJsonBridge
import com.pelronix.sdk.PelroNixLifecycleObserver
import com.pelronix.sdk.advance
import com.pelronix.sdk.pumpUntil
import io.dcloud.uts.UTSCallback
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixSdkModuleTest {
    /**
     * Supplies the server URLs and is closed after each test by close().
     */
    private val im = ImHarness()

    private class Host : UTSCallback() {
        val received = CopyOnWriteArrayList<JSONObject>()
        override fun invoke(vararg args: Any?): Any? {
            // Each call is parsed as a JSON string from its first argument, and a call with no
            // arguments records an empty object.
            received += if (args.isEmpty()) JSONObject() else JSONObject(args[0] as String)
            return null
        }

        // Returns the data of every recorded message whose event matches, in arrival order. get
        // throws if a matching message has no data.
        fun events(name: String) = received.filter { it.optString("event") == name }.map { it.get("data") }
    }

    @After
    fun close() = im.close()

    private fun create(host: Host, metadata: JSONObject = JSONObject()): String {
        val config = JSONObject().put("apiBaseUrl", im.server.apiBaseUrl).put("websocketUrl", im.server.websocketUrl)
            .put("storageNamespace", "module-test").put("clientMetadata", metadata)
        // Returns only after bridgeReady has arrived, so callers can invoke straight away.
        return createNativeClientByJs(config.toString(), host).also { pumpUntil { host.events("bridgeReady").isNotEmpty() } }
    }

    /**
     * Does not wait, so it suits requests that are answered later. params goes through toString(),
     * so a plain String such as "not json" passes unchanged.
     */
    private fun start(id: String, method: String, params: Any): Host = Host().also { invokeNativeClientByJs(id, method, params.toString(), it) }

    private fun invoke(id: String, method: String, params: Any = JSONObject()): JSONObject =
        start(id, method, params).let { reply -> pumpUntil { reply.received.isNotEmpty() }; reply.received[0] }

    /**
     * The token and device code are built from the user id. expiresAt stays JSON null unless a
     * test passes 1000, which makes connect ask the host for renewal.
     */
    private fun session(userId: String, expiresAt: Any = JSONObject.NULL, platform: String = "android") = JSONObject().put(
        "session",
        JSONObject().put("userId", userId).put("accessToken", "token-$userId").put("deviceCode", "device-$userId")
            .put("platform", platform).put("expiresAt", expiresAt),
    )

    /**
     * Throws when the reply carries no error object.
     */
    private fun code(reply: JSONObject) = reply.getJSONObject("error").getString("code")

    @Test
    fun createGivesAnIdAndABridgeReadyEventAndHandsTheClientMetadataOn() {
        val host = Host()
        val id = create(host, JSONObject().put("runtime", "uni-app-x").put("os", "android").put("secret", "kept"))
        assertTrue(id.isNotEmpty())
        assertEquals(true, (host.events("bridgeReady")[0] as JSONObject).getBoolean("ok"))
        val metadata = invoke(id, "getCapabilities").getJSONObject("data").getJSONObject("clientMetadata")
        assertEquals("uni-app-x", metadata.getString("runtime"))
        assertEquals("android", metadata.getString("os"))
        // Only runtime and os reach the capabilities; the secret key is dropped.
        assertFalse(metadata.has("secret"))
    }

    @Test
    fun connectReportsTheStateHidesTheTokenAndTellsLifecycleObservers() {
        val host = Host()
        val id = create(host)
        val ready = mutableListOf<String>()
        PelroNixJsonBridge.client(id)!!.addLifecycleObserver(object : PelroNixLifecycleObserver {
            // Completes at once, so this observer never holds up the end of a session.
            override fun beforeSessionEnd(reason: String, completion: () -> Unit) = completion()
            override fun sessionReady(json: String) {
                ready += json
            }
        })
        assertTrue(invoke(id, "connect", session("alice")).getBoolean("ok"))
        // connecting is reported before connected.
        assertEquals(listOf("connecting", "connected"), host.events("connectionState").map { (it as JSONObject).getString("state") })
        val current = invoke(id, "currentSession").getJSONObject("data")
        assertEquals("alice", current.getString("userId"))
        assertFalse(current.has("accessToken"))
        // Neither currentSession nor the observer's sessionReady JSON carries the access token.
        assertFalse(JSONObject(ready.single()).has("accessToken"))
        // An ios platform is refused even for the user who is already connected.
        assertEquals("invalid_argument", code(invoke(id, "connect", session("alice", platform = "ios"))))

        assertTrue(invoke(id, "disconnect").getBoolean("ok"))
        assertTrue(invoke(id, "currentSession").isNull("data"))
    }

    @Test
    fun anExpiredSessionIsRenewedThroughTheHost() {
        val host = Host()
        val id = create(host)
        // Started without waiting, because connect answers only after the renewal below.
        val connect = start(id, "connect", session("bob", expiresAt = 1000))
        pumpUntil { host.events("bridgeRefresh").isNotEmpty() }
        val refresh = host.events("bridgeRefresh")[0] as JSONObject
        assertEquals("bob", refresh.getString("userId"))
        // Answers carry the refresh's requestId. An answer for the wrong platform is refused, but
        // the request stays open, because the correct answer that follows still completes connect.
        val refused = session("bob", platform = "ios").put("requestId", refresh.getString("requestId"))
        assertEquals("invalid_argument", code(invoke(id, "bridge.sessionResult", refused)))
        val renewed = session("bob").put("requestId", refresh.getString("requestId"))
        assertTrue(invoke(id, "bridge.sessionResult", renewed).getBoolean("ok"))
        pumpUntil { connect.received.isNotEmpty() }
        assertEquals("bob", connect.received[0].getJSONObject("data").getString("userId"))
    }

    @Test
    fun aRenewalWithoutAnswerTimesOutAndDisconnectFailsWaitingRenewals() {
        val host = Host()
        val id = create(host)
        val unanswered = start(id, "connect", session("bob", expiresAt = 1000))
        pumpUntil { host.events("bridgeRefresh").size == 1 }
        // Nothing has arrived at 29 s. By 30 s the unanswered renewal fails connect with
        // session_expired.
        advance(29_000)
        assertTrue(unanswered.received.isEmpty())
        advance(1_000)
        pumpUntil { unanswered.received.isNotEmpty() }
        assertEquals("session_expired", code(unanswered.received[0]))

        val abandoned = start(id, "connect", session("bob", expiresAt = 1000))
        pumpUntil { host.events("bridgeRefresh").size == 2 }
        // Disconnecting while a renewal is waiting also fails that connect with session_expired.
        assertTrue(invoke(id, "disconnect").getBoolean("ok"))
        pumpUntil { abandoned.received.isNotEmpty() }
        assertEquals("session_expired", code(abandoned.received[0]))
    }

    @Test
    fun invokeAnswersAllowedMethodsAndRefusesTheRest() {
        val id = create(Host())
        val state = invoke(id, "getConnectionState")
        assertTrue(state.getBoolean("ok"))
        assertEquals("disconnected", state.getJSONObject("data").getString("state"))
        assertTrue(state.isNull("error"))
        // Unknown methods, dotted names such as messages.load.all, non-JSON params and an unknown
        // client id all come back as error codes in the reply.
        assertEquals("invalid_argument", code(invoke(id, "dropDatabase")))
        assertEquals("invalid_argument", code(invoke(id, "messages.load.all")))
        assertEquals("invalid_argument", code(invoke(id, "getConnectionState", "not json")))
        assertEquals("disposed", code(invoke("no-such-client", "getConnectionState")))
    }

    @Test
    fun disposeFailsRenewalsStopsEventsAndCompletes() {
        val host = Host()
        val id = create(host)
        val connect = start(id, "connect", session("bob", expiresAt = 1000))
        pumpUntil { host.events("bridgeRefresh").isNotEmpty() }
        val done = Host()
        // Disposes while a renewal is waiting; both the done callback and the failed connect reply
        // must arrive.
        disposeNativeClientByJs(id, done)
        pumpUntil { done.received.isNotEmpty() && connect.received.isNotEmpty() }
        assertFalse(connect.received[0].getBoolean("ok"))
        val seen = host.received.size
        assertEquals("disposed", code(invoke(id, "getConnectionState")))
        // After disposal the client answers disposed, and one more second brings the host no new
        // events.
        advance(1_000)
        assertEquals(seen, host.received.size)
    }
}
