/*
 * Exception subclass carrying an error code and a flag for whether recovery is possible.
 */
package com.pelronix.sdk

data class PelroNixError(
    val code: String,
    override val message: String,
    val recoverable: Boolean = false,
) : Exception(message) {
    /**
     * Declared in the body, so data-class equals, hashCode, copy and toString ignore it.
     */
    var serverMessage: String? = null
}
