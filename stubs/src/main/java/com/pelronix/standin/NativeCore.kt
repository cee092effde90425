// Stand-in for the native IM core (libpelronix_jni): the JNI shim in src/main/c forwards
// NativeClient's nativeCreate, nativeSubmit and nativeDestroy here. Each handle owns one ImCore,
// whose answers go back through NativeClient.receive.
package com.pelronix.standin

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object NativeCore {
    private val cores = ConcurrentHashMap<Long, ImCore>()
    private val handles = AtomicLong()

    @JvmStatic
    fun create(client: Any): Long {
        val receive = client.javaClass.getDeclaredMethod("receive", ByteArray::class.java).apply { isAccessible = true }
        val handle = handles.incrementAndGet()
        cores[handle] = ImCore { message -> receive.invoke(client, message.toString().toByteArray(Charsets.UTF_8)) }
        return handle
    }

    /** 0 when taken; ImCore.QUEUE_FULL or ImCore.REJECTED otherwise. */
    @JvmStatic
    fun submit(handle: Long, requestId: Long, bytes: ByteArray): Int {
        val core = cores[handle] ?: return ImCore.REJECTED
        val request = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return ImCore.REJECTED
        return core.submit(requestId, request)
    }

    @JvmStatic
    fun destroy(handle: Long) {
        cores.remove(handle)
    }
}
