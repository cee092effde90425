/*
 * Exposes PelroNixJsonBridge to JavaScript so it can create a native client from a JSON config
 * string, invoke methods on it by id with string params, and dispose it. Create returns the client
 * id that later invoke and dispose calls must pass. Results come back as JSON strings through the
 * supplied callbacks. Each ByJs variant adapts a UTSCallback into a Kotlin function and forwards
 * it to the plain function.
 */
package uts.sdk.modules.pelronixSdk

import com.pelronix.sdk.PelroNixJsonBridge
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun createNativeClient(config: String, receive: (json: String) -> Unit): String {
    // The non-null assertion throws a NullPointerException if no app context is available, so no
    // client is created.
    return PelroNixJsonBridge.create(UTSAndroid.getAppContext()!!, config, receive)
}

fun invokeNativeClient(id: String, method: String, params: String, completion: (json: String) -> Unit) {
    PelroNixJsonBridge.invoke(id, method, params, completion)
}

fun disposeNativeClient(id: String, completion: () -> Unit) {
    PelroNixJsonBridge.destroy(id, completion)
}

// The JS callback keeps the Kotlin function it was first wrapped in and reuses it.
fun createNativeClientByJs(config: String, receive: UTSCallback): String {
    return createNativeClient(
        config,
        (if (receive.fnJS != null) {
            receive.fnJS
        } else {
            receive.fnJS = fun(json: String) {
                receive.invoke(json)
            }
            receive.fnJS
        }) as (json: String) -> Unit
    )
}

fun invokeNativeClientByJs(
    id: String,
    method: String,
    params: String,
    completion: UTSCallback
) {
    invokeNativeClient(
        id,
        method,
        params,
        (if (completion.fnJS != null) {
            completion.fnJS
        } else {
            completion.fnJS = fun(json: String) {
                completion.invoke(json)
            }
            completion.fnJS
        }) as (json: String) -> Unit
    )
}

fun disposeNativeClientByJs(id: String, completion: UTSCallback) {
    disposeNativeClient(
        id,
        (if (completion.fnJS != null) {
            completion.fnJS
        } else {
            // Dispose completion carries no payload, so this wrapper invokes the JS callback with
            // no arguments.
            completion.fnJS = fun() {
                completion.invoke()
            }
            completion.fnJS
        }) as () -> Unit
    )
}
