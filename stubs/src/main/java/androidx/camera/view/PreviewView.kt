// Stand-in for CameraX's PreviewView: a View that shows which camera feeds it.
package androidx.camera.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    var scaleType = ScaleType.FILL_CENTER
    var camera: CameraSelector? = null
        private set
    private val provider = Preview.SurfaceProvider { request ->
        camera = request as? CameraSelector
        invalidate()
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 12f * resources.displayMetrics.density
    }

    val surfaceProvider: Preview.SurfaceProvider
        @JvmName("surfaceProviderProperty") get() = provider

    fun getSurfaceProvider(): Preview.SurfaceProvider = provider

    /**
     * Draws a plain fill and a front/back label, whereas CameraX's PreviewView shows the camera
     * frames through a child surface.
     */
    override fun onDraw(canvas: Canvas) {
        val shown = camera ?: return
        canvas.drawColor(Color.rgb(70, 90, 70))
        val text = if (shown === CameraSelector.DEFAULT_FRONT_CAMERA) "front camera" else "back camera"
        canvas.drawText(text, 6f * resources.displayMetrics.density, height / 2f, label)
    }
}
