/*
 * Hooks run before a session ends and when it becomes ready.
 */
package com.pelronix.sdk

fun interface PelroNixLifecycleObserver {
  fun beforeSessionEnd(reason: String, completion: () -> Unit)
  fun sessionReady(json: String) = Unit
}
