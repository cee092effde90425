package com.pelronix.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.pelronix.standin.ImServer
import io.dcloud.WebAppActivity
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.livekit.android.LiveKit
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import java.util.Base64
import java.io.File
import java.lang.reflect.Method
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The start: brings the app up under Robolectric (Android's host here) and plays the uni-app host's
 * part. Each input line `[name =] functionName {json args}` calls that `…ByJs` function; UTSCallback
 * arguments print `callbackName: payload` as they fire and keep it as `${callbackName}`, a return
 * value prints and is kept as `${name}`. `${name.key}` reads a key of a kept JSON value. Host-only
 * lines: `picker {"file": F}` / `picker {"cancel": true}` answers the document picker,
 * `document {"file": F}` serves F under a content URI, `exists {"path": P}`, `idle {"ms": N}` (advances the clock), `close {}` (destroys the activity),
 * `kick {"userId": U}` (the IM server stand-in drops U's sockets), `grant {"permissions": [...]}` (the user
 * allows them), `peer {"identity": I, "room": R, "url": U}` / `peerLeave {"identity": I}` (another
 * phone joins / leaves the LiveKit room), `screen {}` (prints what the user sees), `drag {"x", "y", "dx",
 * "dy"}` (the user's finger drags). `a ;; b` runs two calls in one go. *JSONObject options are
 * filled from the JSON object under their parameter's name; their callbacks print as they fire. `${server}` and `${socket}` are
 * the IM server stand-in's addresses, `${here}` the input file's folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class HostExample {
    companion object {
        private val modules = listOf("pelronixSdk", "pelronixUikit", "pelronixCallSdk", "pelronixCallUikit")
            .mapNotNull { runCatching { Class.forName("uts.sdk.modules.$it.IndexKt") }.getOrNull() }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.input", args.firstOrNull() ?: "-")
            val result = JUnitCore().run(HostExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private val values = mutableMapOf<String, Any?>()
    private var printed = 0
    private lateinit var controller: ActivityController<WebAppActivity>
    private lateinit var activity: Activity
    private lateinit var base: File
    private lateinit var server: ImServer
    private val peers = mutableMapOf<String, Room>()

    private fun print(line: String) {
        println(line)
        printed++
    }

    private inner class Printer(private val name: String) : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val payload = args.joinToString(", ") { describe(it) }
            values[name] = args.firstOrNull()
            print(if (args.isEmpty()) name else "$name: $payload")
            return null
        }
    }

    @Test
    fun run() {
        // The host phone has an earpiece and a loudspeaker.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        controller = Robolectric.buildActivity(WebAppActivity::class.java).setup()
        activity = controller.get()
        settle()
        print("started: ${RuntimeEnvironment.getApplication().javaClass.name}, ${activity.javaClass.name}")
        ShadowLog.getLogsForTag("MixinSplashSpinner").forEach { print("splash: ${it.msg}") }
        server = ImServer().start()
        values["server"] = server.apiBaseUrl
        values["socket"] = server.websocketUrl
        print("IM server stand-in: ${server.apiBaseUrl} ${server.websocketUrl}")
        val input = System.getProperty("start.input")
        base = if (input == "-") File(".") else File(input).absoluteFile.parentFile
        values["here"] = base.absolutePath
        val lines = if (input == "-") generateSequence(::readLine).toList() else File(input).readLines()
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            print("> $line")
            for (part in line.split(" ;; ")) {
                try {
                    call(part)
                } catch (error: Throwable) {
                    print("error: ${error.cause ?: error}")
                }
            }
            settle()
        }
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        settle()
        server.close()
        print("stopped")
    }

    private fun call(line: String) {
        val assignment = Regex("^(\\w+)\\s*=\\s*(.*)$").find(line)
        val target = assignment?.groupValues?.get(1)
        val rest = assignment?.groupValues?.get(2) ?: line
        val name = rest.substringBefore(' ')
        val json = JSONObject(substitute(rest.substringAfter(' ', "{}")))
        val result = when (name) {
            "picker" -> answerPicker(json)
            "document" -> PickedDocuments.uriFor(File(base, json.getString("file"))).toString()
            "exists" -> File(json.getString("path")).exists()
            "kick" -> server.kick(json.getString("userId")).let { null }
            "grant" -> json.getJSONArray("permissions").let { list ->
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Array(list.length()) { list.getString(it) })
            }.let { null }
            "peer" -> joinPeer(json)
            "screen" -> screen(activity.window.decorView).joinToString(" | ")
            "drag" -> drag(json.getDouble("x").toFloat(), json.getDouble("y").toFloat(), json.getDouble("dx").toFloat(), json.getDouble("dy").toFloat())
            "peerLeave" -> peers.remove(json.getString("identity"))?.disconnect().let { null }
            "close" -> controller.pause().stop().destroy().let { null }
            "idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(json.getLong("ms"))).let { null }
            else -> invoke(function(name), json, target)
        }
        if (target != null) values[target] = result
        if (result != null && result != Unit) print("${target ?: name} = ${describe(result)}")
    }

    private fun substitute(text: String): String = Regex("\\$\\{([\\w.]+)}").replace(text) { match ->
        val path = match.groupValues[1].split('.')
        var index = path.size
        while (index > 0 && path.take(index).joinToString(".") !in values) index--
        require(index > 0) { "unknown value ${match.value}" }
        var value: Any? = values[path.take(index).joinToString(".")]
        for (key in path.drop(index)) value = JSONObject(value.toString()).get(key)
        value.toString().replace("\\", "\\\\").replace("\"", "\\\"")
    }

    private fun function(name: String): Method = modules.flatMap { it.methods.asList() }
        .firstOrNull { it.name == name } ?: throw IllegalArgumentException("no host function $name")

    private fun invoke(method: Method, json: JSONObject, target: String?): Any? {
        val prefix = target?.let { "$it." } ?: ""
        val args = method.parameters.map { parameter ->
            if (UTSCallback::class.java.isAssignableFrom(parameter.type)) Printer(prefix + parameter.name)
            else if (UTSJSONObject::class.java.isAssignableFrom(parameter.type)) options(parameter.type, json.optJSONObject(parameter.name), prefix)
            else argument(parameter.type, json.opt(parameter.name))
        }
        return method.invoke(null, *args.toTypedArray())
    }

    /** What the user sees: visible texts, videos (with their track) and camera previews, in drawing order. */
    private fun screen(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val place = IntArray(2).also(view::getLocationOnScreen).let { "at ${it[0]},${it[1]} ${view.width}x${view.height}" }
        return when (view) {
            is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
            is TextureViewRenderer -> listOf("video ${view.track?.name ?: "(none)"} $place")
            is PreviewView -> listOf("camera preview (${if (view.camera == null) "none" else if (view.camera === androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA) "front" else "back"}) $place")
            is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    /** The user's finger: down at (x, y), moved by (dx, dy), up. */
    private fun drag(x: Float, y: Float, dx: Float, dy: Float): Any? {
        fun touch(action: Int, atX: Float, atY: Float) =
            activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, atX, atY, 0))
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(MotionEvent.ACTION_UP, x + dx, y + dy)
        return null
    }

    /** Another phone in the call: a LiveKit room of its own, with its camera and microphone on. */
    private fun joinPeer(json: JSONObject): Any? {
        val identity = json.getString("identity")
        val claims = JSONObject().put("sub", identity).put("video", JSONObject().put("room", json.getString("room")))
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray()) + ".peer"
        val room = LiveKit.create(RuntimeEnvironment.getApplication())
        runBlocking {
            room.connect(json.getString("url"), token)
            room.localParticipant.setCameraEnabled(json.optBoolean("camera", true))
            room.localParticipant.setMicrophoneEnabled(json.optBoolean("microphone", true))
        }
        peers[identity] = room
        return null
    }

    private fun options(type: Class<*>, json: JSONObject?, prefix: String): Any = type.getDeclaredConstructor().newInstance().also { options ->
        type.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }.forEach { setter ->
            val key = setter.name.removePrefix("set").replaceFirstChar(Char::lowercase)
            when {
                UTSCallback::class.java.isAssignableFrom(setter.parameterTypes[0]) -> setter.invoke(options, Printer(prefix + key))
                json?.has(key) == true -> setter.invoke(options, argument(setter.parameterTypes[0], json.get(key)))
            }
        }
    }

    private fun argument(type: Class<*>, value: Any?): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == String::class.java -> value.toString()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        else -> value
    }

    private fun answerPicker(json: JSONObject): Any? {
        val launched = shadowOf(activity).nextStartedActivityForResult ?: return "no picker is open"
        if (json.optBoolean("cancel")) {
            shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null)
        } else {
            val uri = PickedDocuments.uriFor(File(base, json.getString("file")))
            shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        return null
    }

    private fun describe(value: Any?): String = when (value) {
        null -> "null"
        is String, is Number, is Boolean, is JSONObject -> value.toString()
        else -> JSONObject(value.javaClass.methods
            .filter { it.parameterCount == 0 && it.name.startsWith("get") && it.name != "getClass" && it.declaringClass != Any::class.java }
            .associate { it.name.removePrefix("get").replaceFirstChar(Char::lowercase) to it.invoke(value) }).toString()
    }

    /**
     * Runs the main looper, its clock following real time, until nothing has printed for a while;
     * network and copies finish in between.
     */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var last = printed
        var quietSince = System.currentTimeMillis()
        val deadline = quietSince + 20_000
        while (System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(10))
            if (printed != last) {
                last = printed
                quietSince = System.currentTimeMillis()
            }
            if (System.currentTimeMillis() - quietSince > 400) return
            Thread.sleep(10)
        }
    }
}
