// Stand-in for the LiveKit client SDK's entry point: creates rooms.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext.applicationContext)
}
