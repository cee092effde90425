package com.pelronix.sdk

import java.io.File

/** Manages attachment uploads and attachment access refresh. */
public class PelroNixAttachments internal constructor(sdk: PelroNixSdk) : PelroNixManager(sdk) {
    /** Uploads a file by path and returns the uploaded attachment. */
    @JvmOverloads
    public fun upload(
        file: File,
        callback: PelroNixCallback<PelroNixUploadedAttachment>,
        fileName: String? = null,
        mimeType: String? = null,
        clientTag: String? = null,
    ) {
        // Only the absolute path is sent, never the file's bytes, so a relative File is resolved
        // against the working directory at call time.
        read(
            "attachments.upload",
            params(
                "filePath" to file.absolutePath,
                "fileName" to fileName,
                "mimeType" to mimeType,
                "clientTag" to clientTag,
            ),
            callback,
            { PelroNixUploadedAttachment(it) },
        )
    }

    /** Returns the current message record for an attachment whose access is refreshed. */
    public fun refreshAccess(
        conversationId: String,
        clientMessageId: String,
        attachmentId: String,
        callback: PelroNixCallback<PelroNixRecord>,
    ) {
        // All three identifiers go in one request, and the reply is wrapped as a plain record with
        // no field checks here.
        read(
            "attachments.refreshAccess",
            params(
                "conversationId" to conversationId,
                "clientMessageId" to clientMessageId,
                "attachmentId" to attachmentId,
            ),
            callback,
            { PelroNixRecord(it) },
        )
    }
}
