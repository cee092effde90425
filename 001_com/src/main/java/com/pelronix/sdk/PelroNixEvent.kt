/*
 * Immutable event record pairing a name with a raw string payload.
 */
package com.pelronix.sdk

data class PelroNixEvent(
    val name: String,
    val json: String,
)
