// Stand-in for the uni-app x host's WebAppActivity: shows a full-screen splash view (the private
// field mSplashView), registers itself as UTSAndroid's current activity and relays activity results.
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid

open class WebAppActivity : Activity() {
    private var mSplashView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        val splash = View(this)
        splash.setBackgroundColor(Color.WHITE)
        root.addView(splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
        mSplashView = splash
        UTSAndroid.activityShown(this)
    }

    override fun onResume() {
        super.onResume()
        UTSAndroid.activityShown(this)
    }

    override fun onDestroy() {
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
