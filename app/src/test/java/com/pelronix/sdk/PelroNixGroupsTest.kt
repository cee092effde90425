package com.pelronix.sdk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelroNixGroupsTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    /**
     * Keys the roster by user id; associateBy keeps the server's order, which the key-list
     * assertions compare.
     */
    private fun members(client: ImClient, groupId: String) =
        ok<List<PelroNixUser>> { client.sdk.groups.members(groupId, it) }!!.associateBy { it.getUserId() }

    @Test
    fun groupsAreCreatedReadManagedLeftAndDisbanded() {
        val alice = im.connected("alice")
        val bob = im.connected("bob")
        val groups = alice.sdk.groups
        val group = ok<PelroNixGroup> { groups.create(listOf("bob", "carol"), mapOf("bob" to "Bob", "carol" to "Carol"), it) }!!
        val id = group.groupId
        // The default name joins the nicknames of the creator and the invitees, in that order,
        // with "、".
        assertEquals("Alice、Bob、Carol", group.name)
        assertEquals(id, ok<PelroNixGroup> { groups.get(id, it) }!!.groupId)
        assertEquals(listOf(id), ok<List<PelroNixGroup>> { groups.refresh(it) }!!.map { it.groupId })
        // Bob learns of the group asynchronously, so his list is refreshed until the group shows
        // up.
        pumpUntil { ok<List<PelroNixGroup>> { bob.sdk.groups.refresh(it) }!!.isNotEmpty() }
        // Bob is a plain member at this point, so his attempt to remove carol is refused.
        assertEquals("group_permission_denied", failure<String> { bob.sdk.groups.remove(id, listOf("carol"), emptyMap(), it) })

        ok<String> { groups.invite(id, listOf("dave"), mapOf("dave" to "Dave"), null, it) }
        ok<String> { groups.remove(id, listOf("carol"), emptyMap(), it) }
        ok<String> { groups.setAdministrators(id, listOf("bob"), emptyMap(), true, it) }
        ok<String> { groups.setMembersMuted(id, listOf("dave"), emptyMap(), true, 10, it) }
        ok<String> { groups.setAllMuted(id, true, it) }
        ok<String> { groups.updateGovernance(id, null, true, false, null, it) }
        ok<String> { groups.update(id, "Lunch club", null, "Noon", null, it) }
        ok<String> { groups.updateMyNickname(id, "Chef", it) }
        val roster = members(alice, id)
        // Carol was removed and dave invited, so the roster is alice, bob, dave.
        assertEquals(listOf("alice", "bob", "dave"), roster.keys.toList())
        assertEquals("Chef", roster.getValue("alice").getNickname())
        assertEquals("admin", roster.getValue("bob").string("role"))
        assertEquals(true, JSONObject(roster.getValue("dave").json).getBoolean("muted"))
        val updated = JSONObject(ok<PelroNixGroup> { groups.get(id, it) }!!.json)
        // allPersonProhibitMsg comes from setAllMuted, while privacyGroups and allowPrivateChat
        // match the true and false given to updateGovernance.
        assertEquals(listOf("Lunch club", "Noon", true, true, false), listOf("groupName", "notice", "allPersonProhibitMsg", "privacyGroups", "allowPrivateChat").map(updated::get))
        pumpUntil { ok<PelroNixGroup> { bob.sdk.groups.get(id, it) }!!.name == "Lunch club" }

        // Alice still owns the group, so she can leave only after ownership passes to bob.
        assertEquals("group_owner_cannot_leave", failure<String> { groups.leave(id, it) })
        ok<String> { groups.transferOwnership(id, "bob", "Bob", it) }
        ok<String> { groups.leave(id, it) }
        assertEquals("group_unavailable", failure<String> { alice.sdk.ensureGroupActive(id, it) })
        // After alice leaves, bob's roster is expected to shrink to bob and dave.
        pumpUntil { members(bob, id).size == 2 }
        ok<String> { bob.sdk.ensureGroupActive(id, it) }
        ok<String> { bob.sdk.groups.disband(id, it) }
        assertEquals("group_unavailable", failure<String> { bob.sdk.ensureGroupActive(id, it) })
    }

    @Test
    fun withJoinVerificationInvitationsWaitAsApplicationsToApproveOrReject() {
        val alice = im.connected("alice")
        val groups = alice.sdk.groups
        val id = ok<PelroNixGroup> { groups.create(listOf("bob"), emptyMap(), it) }!!.groupId
        // With join verification on, the invite below creates applications instead of members.
        ok<String> { groups.updateGovernance(id, true, null, null, null, it) }
        ok<String> { groups.invite(id, listOf("erin", "frank", "gina"), mapOf("erin" to "Erin"), "friends", it) }
        assertEquals(listOf("alice", "bob"), members(alice, id).keys.toList())

        val applications = alice.sdk.groupApplications
        // Pages count from 1 and hold two entries here: erin and frank on page 1, gina on page 2.
        val pages = listOf(1, 2).map { page -> ok<List<PelroNixRecord>> { applications.list(id, it, page, 2) }!!.map { it.string("applicantUserId") } }
        assertEquals(listOf(listOf("erin", "frank"), listOf("gina")), pages)
        ok<String> { applications.approve(id, "erin", "Erin", null, it) }
        ok<String> { applications.reject(id, "frank", null, "full", it) }
        // The rejected application is gone, so frank can no longer be approved.
        assertEquals("group_application_not_found", failure<String> { applications.approve(id, "frank", null, null, it) })
        assertEquals(listOf("gina"), ok<List<PelroNixRecord>> { applications.list(id, it) }!!.map { it.string("applicantUserId") })
        assertEquals(listOf("alice", "bob", "erin"), members(alice, id).keys.toList())
        // The nickname given at approval becomes erin's member nickname.
        assertTrue(members(alice, id).getValue("erin").getNickname() == "Erin")
    }
}
