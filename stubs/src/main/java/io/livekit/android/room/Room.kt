// Stand-in for the LiveKit client SDK's Room and, within one process, its media server: connect
// takes a ws(s) URL and a JWT access token (identity in "sub", room in "video.room") and gives the
// room a sid; rooms connected to the same room name see each other as remote participants.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.util.Base64
import java.util.UUID
import java.io.IOException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.yield
import org.json.JSONObject

class Room internal constructor(private val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING, RESUMING }

    data class Sid(val sid: String)

    private object MediaServer {
        val rooms = mutableMapOf<String, MutableList<Room>>()
        val sids = mutableMapOf<String, String>()
    }

    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant()
    private var name: String? = null
    private var closed = false
    private val remotes = mutableMapOf<Room, RemoteParticipant>()

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = MediaServer.rooms[name].orEmpty().filter { it !== this && it.state == State.CONNECTED }.associate { peer ->
            val remote = remotes.getOrPut(peer) { RemoteParticipant(peer.localParticipant.identity!!, peer.localParticipant) }
            remote.identity!! to remote
        }

    private val audioSwitch = lazy { AudioSwitchHandler(context) }
    val audioSwitchHandler: AudioSwitchHandler? get() = audioSwitch.value

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "LiveKit URL must be ws:// or wss://: $url" }
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull()
        val identity = claims?.optString("sub").orEmpty()
        val room = claims?.optJSONObject("video")?.optString("room").orEmpty()
        require(identity.isNotEmpty() && room.isNotEmpty()) { "LiveKit token lacks identity or room" }
        state = State.CONNECTING
        // The round trip to the media server: a disconnect meanwhile ends the attempt.
        yield()
        if (closed) throw IOException("LiveKit room disconnected while connecting")
        localParticipant.identity = Participant.Identity(identity)
        name = room
        MediaServer.rooms.getOrPut(room) { mutableListOf() } += this
        MediaServer.sids.getOrPut(room) { "RM_" + UUID.randomUUID().toString().replace("-", "").take(12) }
        state = State.CONNECTED
    }

    /** Waits while the room has no sid. */
    suspend fun getSid(): Sid = MediaServer.sids[name]?.takeIf { state == State.CONNECTED }?.let(::Sid) ?: awaitCancellation()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = viewRenderer.init()

    fun disconnect() {
        closed = true
        state = State.DISCONNECTED
        val peers = MediaServer.rooms[name] ?: return
        peers -= this
        if (peers.isEmpty()) {
            MediaServer.rooms.remove(name)
            MediaServer.sids.remove(name)
        }
    }

    fun release() {
        disconnect()
        if (audioSwitch.isInitialized()) audioSwitch.value.stop()
    }
}
