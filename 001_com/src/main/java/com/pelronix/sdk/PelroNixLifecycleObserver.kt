package com.pelronix.sdk

fun interface PelroNixLifecycleObserver {
  fun beforeSessionEnd(reason: String, completion: () -> Unit)
  /**
   * Observers must call completion, or every later change stalls.
   */
  fun sessionReady(json: String) = Unit
}
