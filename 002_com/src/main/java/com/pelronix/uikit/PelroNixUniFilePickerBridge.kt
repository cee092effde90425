/*
 * Copies a file the user picked through a content URI into a private cache subdirectory, working
 * on one background daemon thread, and reports the outcome to a main-thread callback as a JSON
 * string. Both async entry points go through copySelection, which tries to persist the URI grant,
 * reads the display name and size, derives a MIME type and an extension, and then copies the bytes
 * into a uniquely named "picked-" file. A success result carries the path, name, size, MIME type
 * and a temporary flag, and every failure carries ok false and a code. removeTemporaryFile deletes
 * those copies, and because the executor has one thread, copies run one at a time in the order
 * they were submitted.
 */
package com.pelronix.uikit

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

object PelroNixUniFilePickerBridge {
  private const val DIRECTORY = "pelronix_file_picker"
  /**
   * Completions are posted here, so callers always receive results on the main thread even though
   * the copy runs elsewhere.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val copyExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "PelroNixUniFilePicker").apply {
      // A daemon thread does not keep the JVM alive while a copy is still running.
      isDaemon = true
    }
  }

  @JvmStatic
  fun copySelectionAsync(
    context: Context,
    data: Intent?,
    completion: (String) -> Unit,
  ) {
    copyExecutor.execute {
      val result = copySelection(context, data)
      mainHandler.post {
        completion(result)
      }
    }
  }

  @JvmStatic
  fun copyPickedMediaAsync(
    context: Context,
    path: String,
    completion: (String) -> Unit,
  ) {
    copyExecutor.execute {
      val uri = Uri.parse(path)
      // Only content URIs are copied; a plain file path or a web URL returns
      // file_picker_invalid_uri without touching the disk.
      val result = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        // The bare Intent carries no flags, so the permission step in copySelection finds no grant
        // bits and skips the call.
        copySelection(context, Intent().setData(uri))
      } else failure("file_picker_invalid_uri")
      mainHandler.post {
        completion(result)
      }
    }
  }

  private fun copySelection(context: Context, data: Intent?): String {
    val uri = data?.data ?: return failure("file_picker_empty")
    val resolver = context.contentResolver
    // Any failure to persist the grant is ignored, and the copy below goes ahead regardless.
    try {
      // Keep only the read/write grant bits of the result intent.
      val permissions = data.flags and (
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
      if (permissions != 0) {
        resolver.takePersistableUriPermission(uri, permissions)
      }
    } catch (_: Throwable) {
    }
    // These defaults hold when the query returns null, has no row or lacks a column, and -1 means
    // the size is unknown.
    var name = "file"
    var declaredSize = -1L
    try {
      resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null,
      )?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
          if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
            name = cursor.getString(nameIndex)
          }
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
            declaredSize = cursor.getLong(sizeIndex)
          }
        }
      }
    } catch (_: Throwable) {
    }
    name = safeName(name)
    // The resolver's type is used only if it contains a slash; otherwise the type is guessed from
    // the cleaned name, and if both fail it falls back to a generic binary type.
    val mimeType = resolver.getType(uri)
      ?.takeIf { it.contains('/') }
      ?: URLConnection.guessContentTypeFromName(name)
      ?: "application/octet-stream"
    // For example, "report.pdf" gives ".pdf", "a.tar.gz" gives ".gz", and "notes" gives an empty
    // string that fails the pattern and becomes ".bin".
    val extension = name.substringAfterLast('.', "")
      .takeIf { Regex("[A-Za-z0-9]{1,12}").matches(it) }
      ?.let { ".$it" }
      ?: ".bin"
    val directory = File(context.cacheDir, DIRECTORY)
    // The mkdirs result is not checked; if the directory is missing, opening the output stream
    // throws, and the copy ends as file_picker_copy_failed.
    directory.mkdirs()
    // The display name never appears in the path, and the random UUID keeps repeated picks of the
    // same file from colliding.
    val destination = File(
      directory,
      "picked-${UUID.randomUUID()}$extension",
    )
    try {
      try {
        resolver.openInputStream(uri)?.use { input ->
          destination.outputStream().buffered().use { output ->
            input.copyTo(output)
          }
        } ?: return failure("file_picker_unreadable")
      } catch (_: Exception) {
        destination.delete()
        return failure("file_picker_copy_failed")
      }
      val size = destination.length()
      // A provider that declared 5000 bytes but yielded 0 counts as unreadable, while a 0-byte
      // copy with an unknown (-1) or zero declared size is accepted.
      if (size < 0L || declaredSize > 0L && size == 0L) {
        destination.delete()
        return failure("file_picker_unreadable")
      }
      return JSONObject()
        .put("ok", true)
        .put("path", destination.absolutePath)
        .put("name", name)
        .put("size", size)
        .put("mimeType", mimeType)
        .put("temporary", true)
        .toString()
    } catch (_: Exception) {
      destination.delete()
      return failure("file_picker_copy_failed")
    }
  }

  // Only deletes files this bridge created in its own cache directory.
  @JvmStatic
  fun removeTemporaryFile(context: Context, path: String) {
    try {
      // Both paths are made canonical, so forms such as "../" or symlinks cannot reach a file
      // outside the directory by passing the parent check.
      val directory = File(context.cacheDir, DIRECTORY).canonicalFile
      val file = File(path).canonicalFile
      if (file.parentFile == directory && file.name.startsWith("picked-")) {
        file.delete()
      }
    } catch (_: Throwable) {
    }
  }

  private fun safeName(value: String): String {
    // This matches the forward slash, CR, LF, the other control characters and DEL; for example
    // "a/b\tc" becomes "a_b_c", and a name that is only spaces trims to empty and becomes "file".
    val invalid = Regex("[\\/\\r\\n\\u0000-\\u001f\\u007f]")
    return value.replace(invalid, "_")
      .trim()
      .take(180)
      .ifEmpty { "file" }
  }

  /**
   * Every error result has this shape, with ok false and a code string.
   */
  private fun failure(code: String): String {
    return JSONObject()
      .put("ok", false)
      .put("code", code)
      .toString()
  }
}
