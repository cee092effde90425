// Stand-in for the uni-app x host's WebAppActivity: shows a full-screen splash view (the private
// field mSplashView), registers itself as UTSAndroid's current activity, relays activity results,
// and is a LifecycleOwner whose lifecycle follows the activity's.
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.dcloud.uts.UTSAndroid

open class WebAppActivity : Activity(), LifecycleOwner {
    private var mSplashView: View? = null
    private val host = HostLifecycle()

    override val lifecycle: Lifecycle get() = host

    private inner class HostLifecycle : Lifecycle() {
        private val observers = mutableListOf<LifecycleEventObserver>()
        override var currentState = State.INITIALIZED

        /**
         * Only LifecycleEventObserver instances are kept, so a DefaultLifecycleObserver is
         * silently dropped, and a late observer gets no catch-up events; androidx
         * LifecycleRegistry accepts every observer and replays events up to the current state.
         */
        override fun addObserver(observer: LifecycleObserver) {
            (observer as? LifecycleEventObserver)?.let(observers::add)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        fun move(event: Event) {
            currentState = event.targetState
            observers.toList().forEach { it.onStateChanged(this@WebAppActivity, event) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        val splash = View(this)
        splash.setBackgroundColor(Color.WHITE)
        root.addView(splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
        mSplashView = splash
        UTSAndroid.activityShown(this)
        host.move(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        host.move(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        UTSAndroid.activityShown(this)
        host.move(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        host.move(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        host.move(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        host.move(Lifecycle.Event.ON_DESTROY)
        UTSAndroid.activityDestroyed(this)
        super.onDestroy()
    }

    @Deprecated("Required by Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResult(requestCode, resultCode, data)
    }
}
