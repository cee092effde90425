/*
 * Maps each group operation onto a named request, such as "groups.get", and sends it through the
 * inherited read or write helpers with a JSONObject of parameters. Reads pass a lambda that parses
 * the payload into PelroNixGroup or PelroNixUser objects, while writes deliver a String result.
 * Two private helpers build the parameters: group wraps a single groupId, and members adds the id
 * list and the nickname map. Callers then chain further put calls onto the returned object.
 */
package com.pelronix.sdk

import org.json.JSONArray
import org.json.JSONObject

/** Group management and group reads. */
class PelroNixGroups internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    fun refresh(callback: PelroNixCallback<List<PelroNixGroup>>) {
        // An empty JSONObject is sent, so this read carries no parameters, and the payload is
        // parsed as a list of groups.
        read("groups.refresh", JSONObject(), callback) { payload -> jsonList(payload) { PelroNixGroup.fromJson(it) } }
    }

    fun get(groupId: String, callback: PelroNixCallback<PelroNixGroup>) {
        read("groups.get", group(groupId), callback) { payload -> PelroNixGroup.fromJson(payload) }
    }

    fun members(groupId: String, callback: PelroNixCallback<List<PelroNixUser>>) {
        // Members are parsed with fromGroupMemberJson, passed as a function reference, rather than
        // with the fromJson used for groups.
        read("groups.members", group(groupId), callback) { payload -> jsonList(payload, PelroNixUser.Companion::fromGroupMemberJson) }
    }

    /**
     * Goes through read rather than write so the created group can be parsed from the payload;
     * groupId is null because no group exists yet.
     */
    fun create(
        memberUserIds: List<String>,
        memberNicknames: Map<String, String>,
        callback: PelroNixCallback<PelroNixGroup>
    ) { read("groups.create", members(null, memberUserIds, memberNicknames), callback) { payload -> PelroNixGroup.fromJson(payload) } }

    /**
     * With org.json, putting a null applicationReason removes that key, so a missing reason is
     * simply not sent.
     */
    fun invite(
        groupId: String,
        memberUserIds: List<String>,
        memberNicknames: Map<String, String>,
        applicationReason: String?,
        callback: PelroNixCallback<String>
    ) { write("groups.invite", members(groupId, memberUserIds, memberNicknames).put("applicationReason", applicationReason), callback) }


    fun remove(groupId: String, memberUserIds: List<String>, memberNicknames: Map<String, String>, callback: PelroNixCallback<String>) {
        write("groups.remove", members(groupId, memberUserIds, memberNicknames), callback)
    }

    fun setAdministrators(
        groupId: String,
        memberUserIds: List<String>,
        memberNicknames: Map<String, String>,
        enabled: Boolean,
        callback: PelroNixCallback<String>
    ) { write("groups.setAdministrators", members(groupId, memberUserIds, memberNicknames).put("enabled", enabled), callback) }


    /**
     * muted is always sent, but a null durationMinutes drops that key from the request.
     */
    fun setMembersMuted(
        groupId: String,
        memberUserIds: List<String>,
        memberNicknames: Map<String, String>,
        muted: Boolean,
        durationMinutes: Int?,
        callback: PelroNixCallback<String>
    ) { write("groups.setMembersMuted", members(groupId, memberUserIds, memberNicknames).put("muted", muted).put("durationMinutes", durationMinutes), callback) }

    /**
     * Targets one member, so it builds on group rather than members and sends memberUserId as a
     * plain string.
     */
    fun transferOwnership(groupId: String, memberUserId: String, memberNickname: String?, callback: PelroNixCallback<String>) {
        write("groups.transferOwnership", group(groupId).put("memberUserId", memberUserId).put("memberNickname", memberNickname), callback)
    }

    /** 设置群治理开关。 */
    fun updateGovernance(
        groupId: String,
        groupingVerification: Boolean?,
        privacyGroups: Boolean?,
        allowPrivateChat: Boolean?,
        allPersonProhibitMsg: Boolean?,
        callback: PelroNixCallback<String>
    ) {
        // Each flag is nullable, and JSONObject.put with null removes the key, so only the
        // switches given a value appear in the request.
        write(
            "groups.updateGovernance",
            group(groupId)
                .put("groupingVerification", groupingVerification)
                .put("privacyGroups", privacyGroups)
                .put("allowPrivateChat", allowPrivateChat)
                .put("allPersonProhibitMsg", allPersonProhibitMsg),
            callback
        )
    }

    /** 开启 / 关闭全员禁言。 */
    fun setAllMuted(groupId: String, muted: Boolean, callback: PelroNixCallback<String>) {
        write("groups.setAllMuted", group(groupId).put("muted", muted), callback)
    }

    fun update(groupId: String, name: String?, avatar: String?, notice: String?, introduction: String?, callback: PelroNixCallback<String>) {
        // As with updateGovernance, any field passed as null is left out of the request.
        write("groups.update", group(groupId).put("name", name).put("avatar", avatar).put("notice", notice).put("introduction", introduction), callback)
    }

    fun updateMyNickname(groupId: String, nickname: String, callback: PelroNixCallback<String>) {
        write("groups.updateMyNickname", group(groupId).put("nickname", nickname), callback)
    }

    fun leave(groupId: String, callback: PelroNixCallback<String>) { write("groups.leave", group(groupId), callback) }


    fun disband(groupId: String, callback: PelroNixCallback<String>) { write("groups.disband", group(groupId), callback) }

    private fun group(id: String) = params("groupId" to id)
    /**
     * For example, ids ["u1","u2"] become memberUserIds:["u1","u2"] in list order, and the
     * nickname map becomes a nested JSONObject.
     */
    private fun members(
        groupId: String?,
        memberUserIds: List<String>,
        memberNicknames: Map<String, String>
    ) = params("groupId" to groupId, "memberUserIds" to JSONArray(memberUserIds), "memberNicknames" to JSONObject(memberNicknames))
}
