/*
 * Serves local files through a content URI, the way a document picked from the system would
 * arrive. uriFor registers the provider with Robolectric and records the file in a map shared by
 * every instance. query and openFile find the file by the URI's last path segment and return its
 * name and size, or a read-only descriptor, while the write methods do nothing.
 */
package com.pelronix.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/** Plays the system's document provider: serves a local file's name, size and bytes under a content URI. */
class PickedDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.pelronix.start.documents"
        /**
         * Keyed by file name, so a second file with the same name replaces the first, and no entry
         * is ever removed.
         */
        private val files = mutableMapOf<String, File>()

        fun uriFor(file: File): Uri {
            Robolectric.setupContentProvider(PickedDocuments::class.java, AUTHORITY)
            files[file.name] = file
            // Uri.encode keeps the whole name in one path segment and lastPathSegment decodes it
            // again, so "my file.png" travels as my%20file.png and is found under "my file.png".
            return Uri.parse("content://$AUTHORITY/${Uri.encode(file.name)}")
        }
    }

    private fun file(uri: Uri) = files[uri.lastPathSegment]

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = file(uri) ?: return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    /**
     * Opens read-only whatever mode is asked for; an unknown URI throws FileNotFoundException
     * instead of returning null.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri) ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
