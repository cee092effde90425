// Stand-in for the LiveKit client SDK's participants. A room's local participant publishes camera
// and microphone tracks; every other room connected to the same room name sees it as a remote
// participant with those same publications. A participant with its microphone on counts as speaking.
package io.livekit.android.room.participant

import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

abstract class Participant(identity: Identity?) {
    data class Identity(val value: String)

    var identity = identity
        internal set

    abstract val trackPublications: Map<String, TrackPublication>

    val isSpeaking: Boolean get() = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = trackPublications.values.filter { it.kind == Track.Kind.VIDEO }.map { it to it.track }

    fun getTrackPublication(source: Track.Source): TrackPublication? = trackPublications.values.firstOrNull { it.source == source }
}

class LocalParticipant internal constructor() : Participant(null) {
    override val trackPublications = linkedMapOf<String, TrackPublication>()

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = enable(Track.Source.CAMERA, enabled) { LocalVideoTrack("camera:${identity?.value}") }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = enable(Track.Source.MICROPHONE, enabled) { AudioTrack("microphone:${identity?.value}") }

    private fun enable(source: Track.Source, enabled: Boolean, track: () -> Track): Boolean {
        val publication = getTrackPublication(source)
            ?: TrackPublication(track(), source).also { trackPublications["${source.name}:${it.track!!.name}"] = it }
        publication.muted = !enabled
        return true
    }
}

class RemoteParticipant(identity: Identity, private val publisher: LocalParticipant) : Participant(identity) {
    override val trackPublications: Map<String, TrackPublication> get() = publisher.trackPublications
}
