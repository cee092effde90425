/*
 * Lets the user drag a floating call window and treats a short touch as a click. On down it
 * records the finger's raw screen position and the view's position. Each move offsets the view by
 * the finger's travel from those values, clamped inside margins of the current display. On up, a
 * touch that stayed under the movement threshold becomes performClick; otherwise the window
 * animates to the left or right edge. Bounds use the window size passed to the constructor, not
 * the view's measured size.
 */
package uts.sdk.modules.pelronixCallSdk

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 悬浮视频窗拖拽触摸监听。
 */
class FloatingCallTouchListener(
  private val horizontalMarginPx: Int,
  private val minimumTopPx: Int,
  private val bottomMarginPx: Int,
  private val windowWidthPx: Int,
  private val windowHeightPx: Int,
  private val density: Float
) : View.OnTouchListener {
  /**
   * Raw screen coordinates are used because the view itself moves during the drag, which would
   * shift its view-local coordinates.
   */
  private var downRawX = 0f
  private var downRawY = 0f
  private var downX = 0f
  private var downY = 0f
  /**
   * Once set, this stays true until the next down, so a drag that returns to its start still snaps
   * instead of clicking.
   */
  private var moved = false

  override fun onTouch(view: View, event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downRawX = event.rawX
        downRawY = event.rawY
        downX = view.x
        downY = view.y
        moved = false
        view.isPressed = true
      }
      MotionEvent.ACTION_MOVE -> {
        val deltaX = event.rawX - downRawX
        val deltaY = event.rawY - downRawY
        // Manhattan distance is compared against 5dp: with density 3, moving 10px right and 6px
        // down gives 16 > 15, so the touch counts as a drag.
        if (abs(deltaX) + abs(deltaY) > 5f * density) moved = true

        val metrics = view.resources.displayMetrics
        val minimumX = horizontalMarginPx
        // The max keeps the range non-empty when the window plus margins is wider than the screen;
        // the window is then pinned at the left margin.
        val maximumX = Math.max(minimumX, metrics.widthPixels - windowWidthPx - horizontalMarginPx)
        val maximumY = Math.max(minimumTopPx, metrics.heightPixels - windowHeightPx - bottomMarginPx)
        view.x = Math.max(minimumX.toFloat(), Math.min(maximumX.toFloat(), downX + deltaX))
        view.y = Math.max(minimumTopPx.toFloat(), Math.min(maximumY.toFloat(), downY + deltaY))
      }
      MotionEvent.ACTION_UP -> {
        view.isPressed = false
        if (!moved) view.performClick() else snapToNearestEdge(view)
      }
      MotionEvent.ACTION_CANCEL -> {
        view.isPressed = false
        snapToNearestEdge(view)
      }
      else -> {}
    }
    // Every event is consumed so the rest of the gesture keeps arriving here, and clicks happen
    // only through performClick.
    return true
  }

  private fun snapToNearestEdge(view: View) {
    val screenWidth = view.resources.displayMetrics.widthPixels
    val left = horizontalMarginPx.toFloat()
    val right =
      Math.max(horizontalMarginPx, screenWidth - windowWidthPx - horizontalMarginPx)
        .toFloat()
    // For example, with screen 1080, window 300, margin 16 and view.x 500, the center is 650 >
    // 540, so the window snaps to 1080-300-16 = 764.
    val center = view.x + (windowWidthPx / 2f)
    val targetX = if (center < screenWidth / 2f) left else right
    view.animate().x(targetX).setDuration(180).start()
  }
}
