// Stand-in for the LiveKit client SDK's tracks and publications: a video track keeps the renderers
// attached to it; a local camera track knows which camera it uses.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer
import livekit.org.webrtc.VideoSink

/**
 * Tracks carry just a name and kind, with no media behind them.
 */
abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNKNOWN }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
}

class AudioTrack(name: String) : Track(name, Kind.AUDIO)

open class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    val sinks = mutableListOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        if (renderer !in sinks) sinks += renderer
        (renderer as? TextureViewRenderer)?.attach(this)
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
        (renderer as? TextureViewRenderer)?.detach(this)
    }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack(name: String) : VideoTrack(name) {
    var options = LocalVideoTrackOptions()
        private set
    var stopped = false
        private set

    fun stop() {
        stopped = true
    }

    /**
     * Only the recorded position changes and deviceId is ignored, whereas LiveKit switches the
     * real camera.
     */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        options = options.copy(position = position ?: options.position)
    }
}

class TrackPublication(val track: Track?, val source: Track.Source) {
    val kind: Track.Kind get() = track?.kind ?: Track.Kind.UNKNOWN
    var muted = false
        internal set
}
