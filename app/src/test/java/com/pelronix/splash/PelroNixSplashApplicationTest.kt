/*
 * Checks that the splash application draws a loading spinner over the splash screen of the host
 * WebAppActivity. It also checks that the spinner is gone once the activity is destroyed. It does
 * this by counting strong blue pixels in a rendering of the splash view.
 */
package com.pelronix.splash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import io.dcloud.WebAppActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelroNixSplashApplicationTest {
    private fun spinnerPixels(view: View): Int {
        // Renders the view at its laid-out size into an ARGB bitmap so that its pixels can be
        // read.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(view.width * view.height)
        bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
        // The spinner's arc is the only strong blue on the white splash.
        return pixels.count { Color.blue(it) > 200 && Color.red(it) < 120 }
    }

    @Test
    fun spinnerAttachesOverTheSplashViewAndStopsWhenTheActivityIsDestroyed() {
        assertTrue(RuntimeEnvironment.getApplication() is PelroNixSplashApplication)
        val controller = Robolectric.buildActivity(WebAppActivity::class.java).setup()
        // Lets 200 ms of main-looper time pass so the spinner can attach and draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The splash view is a private field of WebAppActivity, so it is read by reflection.
        val splash = WebAppActivity::class.java.getDeclaredField("mSplashView")
            .apply { isAccessible = true }.get(controller.get()) as View
        assertTrue(spinnerPixels(splash) > 0)

        controller.pause().stop().destroy()
        // After destroy, the same view draws no spinner pixels.
        assertEquals(0, spinnerPixels(splash))
    }
}
