/*
 * Walks friend requests end to end. Bob and carol each ask alice; alice lists the requests as
 * records and as users, accepts bob's with its request version and rejects carol's, and each
 * sender then receives the matching event.
 */
package com.pelronix.sdk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixContactsTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    /**
     * Sends contacts.add from this client to userId with the description "hello".
     */
    private fun ImClient.ask(userId: String) = ok<String> { sdk.request("contacts.add", params("userId" to userId, "description" to "hello"), it) }

    @Test
    fun requestsAreListedAsRecordsAndUsersAndAcceptedOrRejected() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        val carol = im.connected("carol")
        bob.ask("alice")
        carol.ask("alice")
        // Requests reach alice as events, so the test waits for both before listing them.
        pumpUntil { alice.named("contactRequest").size == 2 }
        val contacts = alice.sdk.contacts

        val records = ok<List<PelroNixRecord>> { contacts.requests(it) }!!
        assertEquals(listOf("hello", "hello"), records.map { it.string("description") })
        assertEquals(listOf("bob" to "Bob", "carol" to "Carol"), ok<List<PelroNixUser>> { contacts.requestUsers(it) }!!.map { it.getUserId() to it.getNickname() })

        val fromBob = records[0]
        // Version 2 is expected not to match bob's pending request, so accept fails as outdated
        // and the request stays pending for the next call.
        assertEquals("contact_request_outdated", failure<String> { contacts.accept("bob", null, fromBob.string("requestId"), 2, it) })
        ok<String> { contacts.accept("bob", "welcome", fromBob.string("requestId"), fromBob.integer("requestVersion"), it) }
        // Reject works with a null request id and version, and a second reject finds nothing left.
        ok<String> { contacts.reject("carol", null, null, null, it) }
        assertEquals("contact_request_not_found", failure<String> { contacts.reject("carol", null, null, null, it) })

        assertEquals(listOf("bob"), ok<List<PelroNixUser>> { contacts.refresh(it) }!!.map { it.getUserId() })
        assertTrue(ok<List<PelroNixRecord>> { contacts.requests(it) }!!.isEmpty())
        pumpUntil { bob.named("contactAccepted").isNotEmpty() && carol.named("contactRejected").isNotEmpty() }
        assertEquals(listOf("alice"), ok<List<PelroNixUser>> { bob.sdk.contacts.refresh(it) }!!.map { it.getUserId() })
        assertEquals("alice", JSONObject(carol.named("contactRejected").single()).getString("userId"))
    }
}
