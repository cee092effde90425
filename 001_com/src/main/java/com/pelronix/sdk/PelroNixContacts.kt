package com.pelronix.sdk

import org.json.JSONObject

/** Manages contacts and contact-request decisions. */
public class PelroNixContacts internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /** Refreshes the contact collection. */
    public fun refresh(callback: PelroNixCallback<List<PelroNixUser>>) = read("contacts.refresh", JSONObject(), callback) { jsonList(it, PelroNixUser.Companion::fromContactJson) }
    /** Returns contact request records. */
    public fun requests(callback: PelroNixCallback<List<PelroNixRecord>>) = read("contacts.requests", JSONObject(), callback) { jsonList(it) { json -> PelroNixRecord(json) } }
    /** Returns contact requests decoded as users. */
    public fun requestUsers(callback: PelroNixCallback<List<PelroNixUser>>) = read("contacts.requests", JSONObject(), callback) { jsonList(it, PelroNixUser.Companion::fromContactJson) }
    /** Accepts a contact request identified by user ID and optional request identifiers. */
    public fun accept(userId: String, description: String?, requestId: String?, requestVersion: Long?, callback: PelroNixCallback<String>) = decision("accept", userId, description, requestId, requestVersion, callback)
    /** Rejects a contact request identified by user ID and optional request identifiers. */
    public fun reject(userId: String, description: String?, requestId: String?, requestVersion: Long?, callback: PelroNixCallback<String>) = decision("reject", userId, description, requestId, requestVersion, callback)
    /**
     * The method name is built from the action, so accept and reject become "contacts.accept" and
     * "contacts.reject". Description, request ID and version may each be null and still go to
     * params. The version is sent under the key "requestVersion".
     */
    private fun decision(action: String, userId: String, description: String?, requestId: String?, version: Long?, callback: PelroNixCallback<String>) = write("contacts.$action", params("userId" to userId, "description" to description, "requestId" to requestId, "requestVersion" to version), callback)
}
