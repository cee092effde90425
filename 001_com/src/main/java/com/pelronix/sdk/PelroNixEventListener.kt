/*
 * Single-method callback, so a Kotlin lambda can serve as a listener.
 */
package com.pelronix.sdk

fun interface PelroNixEventListener {
    fun onEvent(event: PelroNixEvent)
}
