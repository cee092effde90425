// Stand-in for CameraX's ProcessCameraProvider (the camera is a device): records which camera and
// use cases are bound to which lifecycle owner.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    class Binding(val owner: LifecycleOwner, val selector: CameraSelector, val useCases: List<UseCase>)

    var binding: Binding? = null
        private set

    /**
     * Unlike CameraX, which returns the bound Camera, this returns nothing, and it replaces any
     * earlier binding instead of adding to it.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        binding = Binding(lifecycleOwner, cameraSelector, useCases.toList())
        useCases.filterIsInstance<Preview>().forEach { it.bindCamera(cameraSelector) }
    }

    fun unbindAll() {
        binding = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
