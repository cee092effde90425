package uts.sdk.modules.pelronixCallSdk

import io.livekit.android.room.Room
import kotlinx.coroutines.withTimeout

/**
 * Waits for the room's server-assigned SID, failing once the timeout elapses.
 */
object LiveKitSidAwaiter {
  /**
   * Throws TimeoutCancellationException if no SID arrives within timeoutMillis (5 s by default).
   */
  suspend fun awaitSid(room: Room, timeoutMillis: Long = 5000): String =
    withTimeout(timeoutMillis) { room.getSid().sid }
}
