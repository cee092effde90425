/*
 * Sends group join-application requests through the read and write helpers inherited from
 * PelroNixManager. list is a read whose payload is parsed into records. approve and reject both
 * call the private decision method, which changes only the suffix of the operation name. Both
 * therefore send the same four parameters and report a String result.
 */
package com.pelronix.sdk

/** Group application management. */
class PelroNixGroupApplications internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /** Load group join applications. */
    @JvmOverloads
    fun list(groupId: String, callback: PelroNixCallback<List<PelroNixRecord>>, page: Int = 1, pageSize: Int = 20) {
        // @JvmOverloads lets Java callers omit page and pageSize, which then default to page 1
        // with 20 records. Each payload element is parsed into one PelroNixRecord.
        read("groupApplications.list", params("groupId" to groupId, "page" to page, "pageSize" to pageSize), callback) {
            payload -> jsonList(payload) { PelroNixRecord.fromJson(it) }
        }
    }

    /**
     * The nullable applicantName and reason are passed unchanged into the parameter object.
     */
    fun approve(
        groupId: String,
        applicantUserId: String,
        applicantName: String?,
        reason: String?,
        callback: PelroNixCallback<String>
    ) = decision("approve", groupId, applicantUserId, applicantName, reason, callback)

    /**
     * Mirrors approve field for field, so the two requests differ only in the operation name.
     */
    fun reject(
        groupId: String,
        applicantUserId: String,
        applicantName: String?,
        reason: String?,
        callback: PelroNixCallback<String>
    ) = decision("reject", groupId, applicantUserId, applicantName, reason, callback)

    /**
     * The action string is appended to the prefix, so "reject" becomes "groupApplications.reject".
     */
    private fun decision(
        action: String,
        groupId: String,
        applicantUserId: String,
        applicantName: String?,
        reason: String?,
        callback: PelroNixCallback<String>
    ) {
        // No payload parser is given here, unlike list, and the result reaches the callback as a
        // String.
        write(
            "groupApplications.$action",
            params("groupId" to groupId, "applicantUserId" to applicantUserId, "applicantName" to applicantName, "reason" to reason),
            callback
        )
    }
}
