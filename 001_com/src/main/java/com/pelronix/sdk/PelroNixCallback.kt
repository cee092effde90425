/*
 * Generic single-method callback, usable as a lambda, that receives a nullable result and a
 * nullable PelroNixError.
 */
package com.pelronix.sdk

fun interface PelroNixCallback<T> {
    fun complete(value: T?, error: PelroNixError?)
}
