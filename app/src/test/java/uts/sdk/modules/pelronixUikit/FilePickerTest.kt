/*
 * Checks the JS file bridge: picking a file through the system document picker, copying a picked
 * content URI into a cache file, and deleting those copies. Replies arrive on a Result callback as
 * JSON, and await() runs the main looper until one comes. document() writes a file to filesDir and
 * turns it into a content URI through PickedDocuments.
 */
package uts.sdk.modules.pelronixUikit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.pelronix.start.PickedDocuments
import io.dcloud.WebAppActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    private class Result : UTSCallback() {
        var value: JSONObject? = null
        override fun invoke(vararg args: Any?): Any? {
            value = JSONObject(args[0] as String)
            return null
        }

        /**
         * Idles the main looper so posted callbacks run, sleeping 5 ms between rounds. If no reply
         * has come after 5 s, value!! throws.
         */
        fun await(): JSONObject {
            val deadline = System.currentTimeMillis() + 5_000
            while (value == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return value!!
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun document(name: String, text: String) =
        PickedDocuments.uriFor(File(app.filesDir, name).apply { writeText(text) })

    @Test
    fun pickLaunchesTheDocumentPickerAndCopiesTheChosenFileIntoTheCache() {
        // An activity must exist, because the picker is launched from it.
        val activity = Robolectric.buildActivity(WebAppActivity::class.java).setup().get()
        val result = Result()
        pickNativeFileByJs(result)
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched.intent.action)

        // A size of 5 is the byte count of hello, and the mime type follows the .txt name. The
        // returned path is a readable temporary copy.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(document("notes.txt", "hello")))
        val picked = result.await()
        assertTrue(picked.getBoolean("ok"))
        assertEquals("notes.txt", picked.getString("name"))
        assertEquals(5, picked.getLong("size"))
        assertEquals("text/plain", picked.getString("mimeType"))
        assertTrue(picked.getBoolean("temporary"))
        assertEquals("hello", File(picked.getString("path")).readText())
    }

    @Test
    fun pickReportsCancelBusyAndAMissingActivity() {
        val controller = Robolectric.buildActivity(WebAppActivity::class.java).setup()
        val first = Result()
        pickNativeFileByJs(first)
        val busy = Result()
        // A second pick while the first is still open fails at once as busy.
        pickNativeFileByJs(busy)
        assertEquals("file_picker_busy", busy.await().getString("code"))

        val launched = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(launched.intent, Activity.RESULT_CANCELED, null)
        assertEquals("file_picker_cancelled", first.await().getString("code"))

        // Once the activity is destroyed, a pick has no activity to launch from.
        controller.pause().stop().destroy()
        val orphan = Result()
        pickNativeFileByJs(orphan)
        assertEquals("file_picker_activity_unavailable", orphan.await().getString("code"))
    }

    @Test
    fun copyPickedMediaTakesContentUrisOnly() {
        val copied = Result()
        copyNativePickedMediaByJs(document("photo.png", "png-bytes").toString(), copied)
        assertEquals("png-bytes", File(copied.await().getString("path")).readText())

        val plain = Result()
        // A plain file path is refused; only content URIs are copied.
        copyNativePickedMediaByJs(File(app.filesDir, "photo.png").absolutePath, plain)
        assertEquals("file_picker_invalid_uri", plain.await().getString("code"))
    }

    @Test
    fun removeDeletesOnlyTheBridgesOwnPickedCopies() {
        val copied = Result()
        copyNativePickedMediaByJs(document("a.txt", "a").toString(), copied)
        val copy = File(copied.await().getString("path"))
        // One file sits beside the copy and one sits in filesDir with the picked- prefix. Removal
        // must leave both and delete only the bridge's own copy.
        val stranger = File(copy.parentFile, "notes.txt").apply { writeText("keep") }
        val outside = File(app.filesDir, "picked-outside.txt").apply { writeText("keep") }

        removeNativePickedFileByJs(stranger.absolutePath)
        removeNativePickedFileByJs(outside.absolutePath)
        removeNativePickedFileByJs(copy.absolutePath)
        assertFalse(copy.exists())
        assertTrue(stranger.exists())
        assertTrue(outside.exists())
    }
}
