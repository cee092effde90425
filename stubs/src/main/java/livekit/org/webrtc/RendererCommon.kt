// Stand-in for LiveKit's WebRTC RendererCommon: the renderers' scaling types.
package livekit.org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
