package com.pelronix.sdk

import android.os.Looper
import com.pelronix.standin.ImServer
import java.io.Closeable
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Answer<T>(val value: T?, val error: PelroNixError?)

/** Runs the main looper until done() holds. */
fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Fails the test once the deadline passes instead of spinning forever; the short sleep
        // lets work on other threads move on between looper passes.
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
}

/** Moves the main looper's clock on, running what falls due. */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun <T> call(start: (PelroNixCallback<T>) -> Unit): Answer<T> {
    var answer: Answer<T>? = null
    start { value, error -> answer = Answer(value, error) }
    pumpUntil { answer != null }
    return answer!!
}

/**
 * Asserts the error is null, using its code as the assertion message.
 */
fun <T> ok(start: (PelroNixCallback<T>) -> Unit): T? = call(start).also { assertNull(it.error?.code, it.error) }.value

fun <T> failure(start: (PelroNixCallback<T>) -> Unit): String? = call(start).error?.code

/** A PelroNixSdk wired to the IM server stand-in, with the events it has seen. */
class ImClient(val sdk: PelroNixSdk, val events: MutableList<PelroNixEvent>) {
    fun named(name: String) = events.filter { it.name == name }.map { it.json }
}

class ImHarness : Closeable {
    val server = ImServer().start()
    /**
     * Every client of this harness gets the same namespace, and each harness draws a new one.
     */
    private val namespace = UUID.randomUUID().toString()

    /**
     * Token and device id are built from the user id, and the nickname capitalises it, so "alice"
     * becomes "Alice".
     */
    fun session(userId: String, expiresAt: Long? = null) =
        PelroNixSession(userId, "token-$userId", "device-$userId", expiresAt, nickname = userId.replaceFirstChar { it.uppercase() })

    fun client(
        provider: PelroNixSessionProvider? = null,
        websocketUrl: String = server.websocketUrl,
    ): ImClient {
        // A copy-on-write list lets tests read events while the listener keeps appending.
        val events = CopyOnWriteArrayList<PelroNixEvent>()
        val sdk = PelroNixSdk(RuntimeEnvironment.getApplication(), provider) { events += it }
        ok<String> { sdk.initialize(PelroNixConfig(server.apiBaseUrl, websocketUrl, namespace), it) }
        return ImClient(sdk, events)
    }

    fun connected(userId: String): ImClient = client().also { client ->
        ok<String> { client.sdk.connect(session(userId), it) }
    }

    override fun close() = server.close()
}
