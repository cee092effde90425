/*
 * Adds an animated loading spinner on top of the splash view of each WebAppActivity. Once the
 * application starts, lifecycle callbacks on create and resume queue polling on the main thread.
 * The polling reads the private mSplashView field by reflection until the view is attached and
 * laid out, then starts a SplashSpinner. The spinner puts a SpinnerDrawable into the view's
 * overlay and drives it with an endless ValueAnimator. The animations map is the shared state: a
 * key marks an activity as already handled. The spinner is stopped when the view detaches or the
 * activity is destroyed.
 */
package com.pelronix.splash

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import io.dcloud.WebAppActivity
import io.dcloud.application.DCloudApplication
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class PelroNixSplashApplication : DCloudApplication(), Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keys are weakly held, so a tracked activity can still be collected; the key's presence
     * blocks a second spinner for the same activity.
     */
    private val animations = WeakHashMap<Activity, SplashSpinner>()
    /**
     * Resolved on first access; if the field is missing, the NoSuchFieldException surfaces inside
     * the try in queueAttachAttempt. It is caught there as a ReflectiveOperationException, and
     * since lazy does not cache a failure, the lookup is retried on the next access.
     */
    private val splashField by lazy {
        WebAppActivity::class.java.getDeclaredField("mSplashView").apply {
            isAccessible = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        queueAttach(activity)
    }

    /**
     * Resume also queues an attach, giving a second chance to an activity missed at creation; the
     * containsKey guard keeps this from adding a duplicate.
     */
    override fun onActivityResumed(activity: Activity) {
        queueAttach(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        animations.remove(activity)?.stop()
    }

    private fun queueAttach(activity: Activity) {
        // isInstance accepts subclasses of WebAppActivity as well.
        if (!WebAppActivity::class.java.isInstance(activity) || animations.containsKey(activity)) return
        val reference = WeakReference(activity)
        // Posting defers the first attempt until after the current lifecycle callback returns.
        handler.post { queueAttachAttempt(reference, attempts = 150) }
    }

    /**
     * Retries every 100 ms while the count lasts: starting at 150 gives up to 151 tries, about 15
     * seconds, before giving up silently.
     */
    private fun queueAttachAttempt(reference: WeakReference<Activity>, attempts: Int) {
        val activity = reference.get() ?: return
        if (activity.isFinishing || activity.isDestroyed || animations.containsKey(activity)) return
        val view = try {
            splashField.get(activity) as? View
        } catch (error: ReflectiveOperationException) {
            Log.w("MixinSplashSpinner", "Splash view unavailable", error)
            return
        }
        // A nonzero size is required because the drawable's bounds are taken from the view's width
        // and height.
        if (view == null || !view.isAttachedToWindow || view.width <= 0 || view.height <= 0) {
            if (attempts > 0) handler.postDelayed({ queueAttachAttempt(reference, attempts - 1) }, 100)
            return
        }
        animations[activity] = SplashSpinner(view).also { spinner ->
            spinner.start()
            Log.i("MixinSplashSpinner", "Animated splash spinner attached: ${view.width}x${view.height}")
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit

    private class SplashSpinner(private val view: View) {
        private val drawable = SpinnerDrawable(view.resources.displayMetrics.density)
        private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // animatedValue rises linearly from 0 to 1 over 800 ms, so the arc makes one full turn
            // every 800 ms.
            addUpdateListener {
                drawable.phase = it.animatedValue as Float
                drawable.invalidateSelf()
            }
        }
        private val detachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) = stop()
        }
        /**
         * Keeps the bounds in view-local coordinates, matching the new size after each relayout.
         */
        private val layoutListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            drawable.setBounds(0, 0, right - left, bottom - top)
        }

        fun start() {
            drawable.setBounds(0, 0, view.width, view.height)
            // The overlay draws above the view's content without changing its layout.
            view.overlay.add(drawable)
            view.addOnAttachStateChangeListener(detachListener)
            view.addOnLayoutChangeListener(layoutListener)
            animator.start()
        }

        /**
         * The animator is cancelled first, so no further update touches the drawable once it
         * leaves the overlay.
         */
        fun stop() {
            animator.cancel()
            view.removeOnAttachStateChangeListener(detachListener)
            view.removeOnLayoutChangeListener(layoutListener)
            view.overlay.remove(drawable)
        }
    }

    private class SpinnerDrawable(private val density: Float) : Drawable() {
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            strokeCap = Paint.Cap.ROUND
        }
        private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(125, 135, 150)
            textSize = 14f * density
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            isSubpixelText = true
        }
        var phase = 0f

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            // The spinner sits 30 dp left of and 63 dp below the centre. For example, at density 3
            // with bounds of 1080x2400, centerX is 540-90=450, centerY is 1200+189=1389, and the
            // radius is 25.5 px.
            val centerX = bounds.exactCenterX() - 30f * density
            val centerY = bounds.exactCenterY() + 63f * density
            val radius = 8.5f * density
            val arc = RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
            )
            // A pale full ring is drawn as the track, then a 100-degree blue arc over it. Its
            // start angle is phase*360-90, so at phase 0 the arc begins at the top and moves
            // clockwise.
            ringPaint.color = Color.rgb(225, 235, 255)
            canvas.drawOval(arc, ringPaint)
            ringPaint.color = Color.rgb(30, 111, 242)
            canvas.drawArc(arc, phase * 360f - 90f, 100f, false, ringPaint)
            val metrics = labelPaint.fontMetrics
            // Subtracting the midpoint of ascent and descent centres the text vertically on
            // centerY. The text starts 18 dp right of centre, 9.5 dp past the ring's edge.
            val baseline = centerY - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText("加载中...", centerX + 18f * density, baseline, labelPaint)
        }

        /**
         * Alpha and colour filters are ignored, and opacity is always reported as translucent.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Required by Drawable")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
