/*
 * Exercises the SDK facade against an ImHarness server. It covers extension requests that the
 * server echoes back, capability and connection-state queries, and synchronization after a send.
 * It also covers how lifecycle observers and event subscribers follow connect, disconnect and
 * close. Each test gets a fresh harness, which close tears down afterwards.
 */
package com.pelronix.sdk

import java.io.Closeable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixSdkTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    /**
     * Records each beforeSessionEnd reason and the userId from each sessionReady payload.
     * completion is called at once so the session end is never held up. advance(0) lets the
     * registration run before the test continues.
     */
    private fun observe(client: ImClient): MutableList<String> = mutableListOf<String>().also { seen ->
        client.sdk.addLifecycleObserver(object : PelroNixLifecycleObserver {
            override fun beforeSessionEnd(reason: String, completion: () -> Unit) {
                seen += "end:$reason"
                completion()
            }

            override fun sessionReady(json: String) {
                seen += "ready:" + JSONObject(json).getString("userId")
            }
        })
        advance(0)
    }

    @Test
    fun extensionRequestsCarryQueryAndBodyAndRefuseJsonThatIsNotAnObject() {
        val alice = im.connected("alice")
        // The harness answers with what it received, so the method, path, parsed query, parsed
        // body and the caller's userId can all be checked.
        val echo = JSONObject(ok<String> { alice.sdk.requestExtensionJson("POST", "/moments", "{\"page\":2}", "{\"text\":\"hi\"}", it) }!!)
        assertEquals(listOf("POST", "/moments", "2", "hi", "alice"), listOf(echo.getString("method"), echo.getString("path"), echo.getJSONObject("query").getString("page"), echo.getJSONObject("body").getString("text"), echo.getString("userId")))
        // The query must be a JSON object, so an array is refused.
        assertEquals("invalid_argument", failure<String> { alice.sdk.requestExtensionJson("GET", "/x", "[1]", null, it) })
    }

    @Test
    fun capabilitiesConnectionStateAndSynchronizeAnswer() {
        val alice = im.connected("alice")
        assertTrue(JSONObject(ok<String> { alice.sdk.capabilities(it) }!!).getJSONArray("features").toString().contains("typing"))
        assertEquals("connected", JSONObject(ok<String> { alice.sdk.getConnectionState(it) }!!).getString("state"))
        ok<String> { alice.sdk.messageManager.send(PelroNixMessage("si_alice_bob", "m1", "hi", 0, receiverId = "bob"), it) }
        val sync = JSONObject(ok<String> { alice.sdk.synchronize(it) }!!)
        // One sent single-chat message gives one conversation and one message.
        assertEquals(1 to 1, sync.getInt("conversations") to sync.getInt("messages"))
    }

    @Test
    fun subscribersAndObserversFollowTheSessionUntilClose() {
        val client = im.client()
        val lifecycle = observe(client)
        val events = mutableListOf<String>()
        val subscription: Closeable = client.sdk.subscribe { events += it.name }
        ok<String> { client.sdk.connect(im.session("alice"), it) }
        // Connecting a fresh client first ends the replaced session, then reports alice as ready.
        assertEquals(listOf("end:replaceSession", "ready:alice"), lifecycle)
        assertEquals(listOf("connectionState", "connectionState"), events)
        subscription.close()
        ok<String> { client.sdk.disconnect(it) }
        // The closed subscription sees nothing more, while the observer still gets the disconnect.
        assertEquals(2, events.size)
        assertEquals("end:disconnect", lifecycle.last())

        ok<String> { client.sdk.close(it) }
        assertEquals("end:dispose", lifecycle.last())
        // After close, calls fail with "disposed".
        assertEquals("disposed", failure<String> { client.sdk.getConnectionState(it) })
    }

    @Test
    fun aSocketThatCannotOpenFailsConnectButReportsTheSessionTheRuntimeKeeps() {
        // Opens and closes a second harness to get a websocket URL that nothing listens on.
        val closedPort = ImHarness().let { other -> other.server.websocketUrl.also { other.close() } }
        val client = im.client(websocketUrl = closedPort)
        val lifecycle = observe(client)
        val answer = call<String> { client.sdk.connect(im.session("alice"), it) }
        assertEquals("connection_unavailable", answer.error?.code)
        assertTrue(answer.error!!.recoverable)
        // The failure is recoverable, and observers still saw the session become ready.
        assertEquals(listOf("end:replaceSession", "ready:alice"), lifecycle)
    }
}
