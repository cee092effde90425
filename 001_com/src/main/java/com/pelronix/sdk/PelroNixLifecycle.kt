/*
 * Runs session-ending changes one at a time on the main looper. Each change first asks every
 * observer, in turn, to finish beforeSessionEnd, then runs its operation, and the next queued
 * change starts only after that operation signals done.
 */
package com.pelronix.sdk

import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class PelroNixLifecycle {
  private val main = Handler(Looper.getMainLooper())
  private val observers = mutableMapOf<Any, PelroNixLifecycleObserver>()
  private val operations = ArrayDeque<() -> Unit>()
  private var running = false

  fun add(observer: PelroNixLifecycleObserver): Closeable {
    val key = Any()
    // Posting keeps this ordered with change, so an observer added before a change is included in
    // it.
    main.post { observers[key] = observer }
    return Closeable { main.post { observers.remove(key) } }
  }

  fun change(reason: String, operation: (() -> Unit) -> Unit) {
    main.post {
      operations.addLast {
        // The snapshot is taken when the change starts, not when it is queued.
        val pending = observers.values.toList()
        fun next(index: Int) {
          if (index == pending.size) {
            val once = AtomicBoolean()
            operation {
              // Repeated done calls are ignored, so the queue advances only once.
              if (once.compareAndSet(false, true)) {
                main.post {
                  running = false
                  pump()
                }
              }
            }
            return
          }

          val once = AtomicBoolean()
          pending[index].beforeSessionEnd(reason) {
            if (once.compareAndSet(false, true)) main.post { next(index + 1) }
          }
        }
        next(0)
      }
      pump()
    }
  }

  fun ready(json: String) {
    // Called directly, without posting, on the caller's thread.
    observers.values.toList().forEach { it.sessionReady(json) }
  }

  fun clear() {
    observers.clear()
  }

  private fun pump() {
    if (running || operations.isEmpty()) return
    running = true
    operations.removeFirst().invoke()
  }
}
