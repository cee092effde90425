// Stand-in for LiveKit's WebRTC VideoSink: what a video track renders into.
package livekit.org.webrtc

interface VideoSink
