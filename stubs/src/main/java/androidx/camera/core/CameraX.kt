// Stand-in for CameraX's core types (the camera is a device): use cases, camera selectors and the
// preview use case, which records the surface provider it is given.
package androidx.camera.core

open class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: Any)
    }

    internal var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
    }

    /** What a bound camera does: asks the provider's surface for frames of the selected camera. */
    fun bindCamera(selector: CameraSelector) = provider?.onSurfaceRequested(selector)

    class Builder {
        fun build() = Preview()
    }
}
