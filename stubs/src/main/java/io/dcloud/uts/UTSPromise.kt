// Stand-in for the uni-app x host runtime's promises: wrapUTSPromise runs its block as a coroutine on
// the main thread (at once, up to its first suspension, as a JS async function does); await waits
// for a promise, and passes any other value through.
package io.dcloud.uts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class UTSPromise<T> internal constructor(internal val result: Deferred<T>)

private val promises = CoroutineScope(SupervisorJob() + Dispatchers.Main)

fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> =
    UTSPromise(promises.async(start = CoroutineStart.UNDISPATCHED) { block() })

suspend fun <T> await(promise: UTSPromise<T>): T = promise.result.await()

suspend fun <T> await(value: T): T = value
