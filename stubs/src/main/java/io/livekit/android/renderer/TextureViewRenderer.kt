// Stand-in for LiveKit's TextureViewRenderer: a View that records the video track attached to it
// and, while one is, fills itself with a colour of that track and writes the track's name.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

/**
 * Only records what callers did to it; this VideoSink receives no frames.
 */
class TextureViewRenderer(context: Context) : View(context), VideoSink {
    var track: VideoTrack? = null
        private set
    var mirrored = false
        private set
    var initialized = false
        private set
    var released = false
        private set
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14f * resources.displayMetrics.density
    }

    fun init() {
        initialized = true
        released = false
    }

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    /**
     * The scaling type is ignored, whereas LiveKit's renderer scales its frames by it.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit

    fun release() {
        released = true
    }

    internal fun attach(videoTrack: VideoTrack) {
        track = videoTrack
        invalidate()
    }

    internal fun detach(videoTrack: VideoTrack) {
        if (track === videoTrack) track = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val shown = track ?: return
        val hue = (shown.name.hashCode() and 0x7fffffff) % 360
        canvas.drawColor(Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.45f, 0.55f)))
        canvas.drawText(shown.name, 8f * resources.displayMetrics.density, height / 2f, label)
    }
}
