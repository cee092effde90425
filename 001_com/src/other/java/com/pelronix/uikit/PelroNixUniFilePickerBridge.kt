/*
 * Copies a document chosen through a content URI into a cache subdirectory on a background thread,
 * then posts a JSON string to the completion on the main thread. On success the JSON holds ok,
 * path, name, size, mimeType and temporary; on failure it holds ok false and a code. Both async
 * entry points funnel into copySelection. removeTemporaryFile deletes only files that this copy
 * step names.
 */
package com.pelronix.uikit

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Copies a user-selected Android document into the sandbox before returning a
 * path.
 */
object PelroNixUniFilePickerBridge {
    private const val DIRECTORY = "pelronix_file_picker"
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, copies run one at a time in submission order; as a daemon, the thread
     * does not keep the process alive.
     */
    private val copyExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PelroNixUniFilePicker").apply { isDaemon = true }
    }

    @JvmStatic
    fun copySelectionAsync(
        context: Context,
        data: Intent?,
        completion: (String) -> Unit
    ) {
        copyExecutor.execute {
            val result = copySelection(context, data)
            mainHandler.post { completion(result) }
        }
    }

    @JvmStatic
    fun copyPickedMediaAsync(
        context: Context,
        path: String,
        completion: (String) -> Unit
    ) {
        copyExecutor.execute {
            val result = if (Uri.parse(path).scheme == ContentResolver.SCHEME_CONTENT) {
                // The wrapping Intent carries no flags, so copySelection attempts no persistable
                // grant for these paths.
                copySelection(context, Intent().setData(Uri.parse(path)))
            } else {
                failure("file_picker_invalid_uri")
            }
            mainHandler.post { completion(result) }
        }
    }

    private fun copySelection(context: Context, data: Intent?): String {
        val sourceUri = data?.data ?: return failure("file_picker_empty")
        val resolver = context.contentResolver
        // Persisting the grant is optional; some providers do not support it,
        // so it must never decide picker success.
        val permissionFlags = data.flags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (permissionFlags != 0) {
            try {
                resolver.takePersistableUriPermission(sourceUri, permissionFlags)
            } catch (_: Throwable) {
                // Ignored; the copy continues without a persisted grant.
            }
        }

        var displayName = "file"
        // A value of -1 means the provider gave no size; only a positive size enables the
        // empty-copy check after copying.
        var size = -1L
        try {
            resolver.query(
                sourceUri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        displayName = cursor.getString(nameIndex)
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (_: Throwable) {
            // A missing provider name must not block the otherwise copyable document.
        }
        val safeName = safeName(displayName)
        // A provider type without a slash is discarded. The type then falls back to a guess from
        // the sanitised name, and finally to application/octet-stream.
        val providerMimeType = resolver.getType(sourceUri)?.takeIf { it.contains('/') }
        val mimeType = providerMimeType
            ?: URLConnection.guessContentTypeFromName(safeName)
            ?: "application/octet-stream"

        // The extension must be 1 to 12 ASCII letters or digits: report.PDF gives .PDF,
        // archive.tar.gz gives .gz, and README or a name like x.my-ext gives .bin.
        val extension = safeName.substringAfterLast('.', "")
            .takeIf { it.matches(Regex("[A-Za-z0-9]{1,12}")) }
            ?.let { ".$it" }
            ?: ".bin"
        val directory = File(context.cacheDir, DIRECTORY).apply { mkdirs() }
        // A random UUID name keeps repeated picks of the same document from colliding; the display
        // name never enters the path.
        val destination = File(directory, "picked-${UUID.randomUUID()}$extension")
        return try {
            // If the stream is null, the early return happens before FileOutputStream creates the
            // destination, so no file is left behind.
            resolver.openInputStream(sourceUri).use { input ->
                if (input == null) return failure("file_picker_unreadable")
                BufferedOutputStream(FileOutputStream(destination)).use { output ->
                    input.copyTo(output)
                }
            }
            val copiedSize = destination.length()
            // A provider that reported a positive size but yielded an empty copy is treated as
            // unreadable. An empty copy is accepted when the size was zero or unknown.
            if (copiedSize < 0L || (size > 0L && copiedSize == 0L)) {
                destination.delete()
                return failure("file_picker_unreadable")
            }
            JSONObject()
                .put("ok", true)
                .put("path", destination.absolutePath)
                .put("name", safeName)
                .put("size", copiedSize)
                .put("mimeType", mimeType)
                .put("temporary", true)
                .toString()
        } catch (_: Exception) {
            // Removes any partial copy left by an exception during the copy.
            destination.delete()
            failure("file_picker_copy_failed")
        }
    }

    /** Remove only temporary copies owned by this bridge. */
    @JvmStatic
    fun removeTemporaryFile(context: Context, path: String) {
        try {
            // Canonical paths resolve .. segments and symlinks before comparison. The candidate's
            // parent must equal the root exactly, so files in nested directories or outside it are
            // left alone.
            val root = File(context.cacheDir, DIRECTORY).canonicalFile
            val candidate = File(path).canonicalFile
            if (candidate.parentFile == root && candidate.name.startsWith("picked-")) {
                candidate.delete()
            }
        } catch (_: Throwable) {
            // Cleanup failures are ignored.
        }
    }

    /**
     * Slashes, control characters including CR and LF, and DEL become underscores before trimming
     * and a 180-character cap. For example, "  a/b.txt\n" becomes "a_b.txt_", and a name that
     * trims to nothing becomes "file".
     */
    private fun safeName(value: String): String {
        val cleaned = value
            .replace(Regex("[\\/\\r\\n\\u0000-\\u001f\\u007f]"), "_")
            .trim()
            .take(180)
        return cleaned.ifEmpty { "file" }
    }

    private fun failure(code: String): String = JSONObject()
        .put("ok", false)
        .put("code", code)
        .toString()
}
