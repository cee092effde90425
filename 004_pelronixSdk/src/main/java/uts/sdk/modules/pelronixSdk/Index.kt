/*
 * Exposes a native JSON client to script code. Create builds a client from a config string and a
 * receive callback, and returns a string that invoke and dispose take as their id. Invoke sends a
 * method name and params with a completion, and dispose releases the client. The ByJs variants
 * wrap UTSCallback objects as Kotlin lambdas.
 */
package uts.sdk.modules.pelronixSdk

import com.pelronix.sdk.PelroNixJsonBridge

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun createNativeClient(config: String, receive: (String) -> Unit): String {
  // The app context must already be set, or the `!!` throws before the bridge is reached.
  return PelroNixJsonBridge.create(UTSAndroid.appContext!!, config, receive);
}

fun invokeNativeClient(id: String, method: String, params: String, completion: (String) -> Unit) {
  PelroNixJsonBridge.invoke(id, method, params, completion);
}

fun disposeNativeClient(id: String, completion: () -> Unit) {
  PelroNixJsonBridge.destroy(id, completion);
}

fun createNativeClientByJs(config: String, receive: UTSCallback): String {
  // The native wrapper is cached on the callback so the same JS function always maps to one native function
  return createNativeClient(config, (if (receive.fnJS != null) receive.fnJS else {
    receive.fnJS = fun(json: String){
      receive.invoke(json)
    }
    receive.fnJS
  }) as (json: String) -> Unit);
}

fun invokeNativeClientByJs(id: String, method: String, params: String, completion: UTSCallback) {
  // On first use the wrapper is created and stored on the callback, and later calls reuse it.
  invokeNativeClient(id, method, params, (if (completion.fnJS != null) completion.fnJS else {
    completion.fnJS = fun(json: String){
      completion.invoke(json)
    }
    completion.fnJS
  }) as (json: String) -> Unit);
}

fun disposeNativeClientByJs(id: String, completion: UTSCallback) {
  disposeNativeClient(id, (if (completion.fnJS != null) completion.fnJS else {
    // This wrapper takes no arguments, so the callback is invoked with no arguments.
    completion.fnJS = fun(){
      completion.invoke()
    }
    completion.fnJS
  }) as () -> Unit);
}
