/*
 * Uploads a 200,000-byte file, checks the progress events and the JSON the result builds for a
 * file message, then sends that message and refreshes the attachment's access URL. A missing file
 * and an unknown attachment id each fail with their own code.
 */
package com.pelronix.sdk

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PelroNixAttachmentsTest {
    private val im = ImHarness()

    @After
    fun close() = im.close()

    @Test
    fun uploadReportsProgressAndGivesTheStoredAttachmentWhoseAccessCanBeRefreshed() {
        val alice = im.connected("alice")
        val file = File(RuntimeEnvironment.getApplication().filesDir, "photo.png").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val attachments = alice.sdk.attachments
        // fileName replaces the name on disk, so photo.png is stored as beach.png.
        val uploaded = ok<PelroNixUploadedAttachment> { attachments.upload(file, it, fileName = "beach.png", clientTag = "t1") }!!
        assertEquals(listOf("beach.png", "200000", "image/png"), listOf(uploaded.originalName, uploaded.size.toString(), uploaded.mimeType))
        val progress = alice.named("uploadProgress").map { JSONObject(it) }
        // Progress arrives as events, so the test expects at least three, with the last one tagged
        // t1 and reporting sent equal to total.
        assertTrue(progress.size >= 3)
        assertEquals("t1", progress.last().getString("clientTag"))
        assertEquals(progress.last().getLong("total"), progress.last().getLong("sent"))
        val content = JSONObject(uploaded.fileContentJson())
        assertEquals(listOf(uploaded.attachmentId, "beach.png", 200_000L), listOf(content.getString("ossId"), content.getString("name"), content.getLong("size")))
        assertEquals(200_000L, JSONObject(uploaded.fileExtraJson()).getLong("fileSize"))

        ok<String> { alice.sdk.messageManager.send(PelroNixMessage("si_alice_bob", "f1", uploaded.fileContentJson(), 0, receiverId = "bob", contentType = "file"), it) }
        // Message f1 is sent first so that si_alice_bob holds a message carrying this attachment
        // id; asking for "other" in the same message fails as attachment_not_found.
        val refreshed = ok<PelroNixRecord> { attachments.refreshAccess("si_alice_bob", "f1", uploaded.attachmentId!!, it) }!!
        val url = JSONObject(refreshed.string("content")!!).getString("url")
        // The refreshed url keeps the uploaded url as its prefix and adds an access parameter.
        assertTrue(url.startsWith(uploaded.url) && url.contains("access="))

        assertEquals("attachment_file_missing", failure<PelroNixUploadedAttachment> { attachments.upload(File(file.parentFile, "gone.png"), it) })
        assertEquals("attachment_not_found", failure<PelroNixRecord> { attachments.refreshAccess("si_alice_bob", "f1", "other", it) })
    }
}
