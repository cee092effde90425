/*
 * Checks call overlay rules that all read process-wide Global fields: status text and titles, when
 * the profile and the pre-answer preview show, and which operations still belong to the live call
 * and room. It also covers how the floating window follows a drag and how the group grid keeps its
 * tiles. Each test writes Global through overlay() or a CallHost and then reads the result, and
 * reset() restores the fields after every test.
 */
package uts.sdk.modules.pelronixCallSdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.pelronix.sdk.advance
import io.dcloud.WebAppActivity
import io.livekit.android.room.track.VideoTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {
    /**
     * Global outlives each test, so this restores a single, idle, mode 1 callee overlay with zh-CN
     * text, the camera off and no remote track. Without it, one test's en-US locale or remote
     * track would carry into the next.
     */
    @After
    fun reset() {
        Global.overlayScope = "single"
        Global.overlayStatus = "idle"
        Global.overlayMode = 1
        Global.overlayIsCaller = false
        Global.overlayGroupName = ""
        Global.overlayDurationText = ""
        Global.overlayLocale = "zh-CN"
        Global.cameraEnabled = false
        Global.remoteVideoTrack = null
    }

    /**
     * Sets only these four fields. Group name, duration, locale, camera and remote track keep
     * their earlier values, and later checks depend on that.
     */
    private fun overlay(scope: String, mode: Int, caller: Boolean, status: String) {
        Global.overlayScope = scope
        Global.overlayMode = mode
        Global.overlayIsCaller = caller
        Global.overlayStatus = status
    }

    @Test
    fun statusTextAndTitlesFollowStatusScopeRoleAndMode() {
        Global.overlayLocale = "en-US"
        fun text(scope: String, mode: Int, caller: Boolean, status: String) = overlay(scope, mode, caller, status).let { overlayStatusText() }
        // While ringing, the text depends on scope, role and mode together. Matches are exact, so
        // the single … character in some strings and three dots in others both matter.
        assertEquals("Starting group call…", text("group", 2, true, "ringing"))
        assertEquals("Incoming voice call...", text("group", 1, false, "ringing"))
        assertEquals("Calling…", text("single", 2, true, "ringing"))
        assertEquals("Incoming video call", text("single", 2, false, "ringing"))
        // An accepted call shows the duration text, or 00:00 while that text is empty.
        assertEquals("00:00", text("single", 2, true, "accepted"))
        Global.overlayDurationText = "01:02"
        assertEquals("01:02", text("single", 2, true, "accepted"))
        assertEquals(listOf("Connecting...", "Network unstable. Reconnecting…", "Call connection failed", "The other person is busy", "Waiting for the other person to answer..."),
            listOf("connecting", "reconnecting", "failed", "busy", "idle").map { text("single", 1, true, it) })

        // The title follows the mode, 1 for voice and 2 for video, until a group name is set and
        // replaces it.
        overlay("single", 1, true, "ringing")
        assertEquals("Voice call", overlayHeaderTitle())
        overlay("group", 2, true, "ringing")
        assertEquals("Video call", overlayHeaderTitle())
        Global.overlayGroupName = "Lunch club"
        assertEquals("Lunch club", overlayHeaderTitle())
        // The group incoming check also needs the callee role, so the ringing group caller gives
        // false.
        assertFalse(isGroupIncomingOverlay())
        overlay("group", 2, false, "ringing")
        assertTrue(isGroupIncomingOverlay())
    }

    @Test
    fun theProfileShowsUntilRemoteVideoAndThePreviewOnlyForARingingVideoCallee() {
        // A ringing single video callee shows the profile with either argument until a remote
        // video track exists; then a true argument hides it. A voice call keeps the profile
        // despite that track, and a ringing group callee hides it with false.
        overlay("single", 2, false, "ringing")
        assertTrue(shouldShowCallProfile(false))
        assertTrue(shouldShowCallProfile(true))
        Global.remoteVideoTrack = VideoTrack("remote")
        assertFalse(shouldShowCallProfile(true))
        overlay("single", 1, false, "accepted")
        assertTrue(shouldShowCallProfile(true))
        overlay("group", 1, false, "ringing")
        assertFalse(shouldShowCallProfile(false))

        overlay("single", 2, false, "ringing")
        // The preview needs the camera switched on. Each case below changes just one condition of
        // the passing state (single, video, callee, ringing) and turns the preview off.
        assertFalse(shouldStartPreAnswerPreview())
        Global.cameraEnabled = true
        assertTrue(shouldStartPreAnswerPreview())
        listOf(
            { overlay("single", 2, true, "ringing") },
            { overlay("single", 1, false, "ringing") },
            { overlay("single", 2, false, "accepted") },
            { overlay("group", 2, false, "ringing") },
        ).forEach { change ->
            change()
            assertFalse(shouldStartPreAnswerPreview())
        }
    }

    @Test
    fun onlyTheCurrentCallAndRoomOwnAnOverlayOperation() {
        val host = CallHost()
        host.start("owner")
        val room = Global.room!!
        val current = Global.callGeneration
        // An operation is owned when its call generation, room and room generation all match the
        // live ones. An operation tagged -1 with no room also passes.
        assertTrue(ownsOverlayOperation(current, room, Global.roomGeneration))
        assertTrue(ownsOverlayOperation(-1, null, -1))
        // Any single mismatch refuses the operation: no room, an older room generation or a later
        // call generation.
        assertFalse(ownsOverlayOperation(current, null, -1))
        assertFalse(ownsOverlayOperation(current, room, Global.roomGeneration - 1))
        assertFalse(ownsOverlayOperation(current + 1, room, Global.roomGeneration))
        host.close()
        // After close, an operation naming the old room is refused, while one with no room at the
        // current call generation passes.
        assertFalse(ownsOverlayOperation(current, room, current))
        assertTrue(ownsOverlayOperation(Global.callGeneration, null, -1))
    }

    @Test
    fun theFloatingWindowIsDraggedWithinItsMarginsAndSnapsToTheNearerSide() {
        val activity = Robolectric.buildActivity(WebAppActivity::class.java).setup().get()
        val window = View(activity)
        activity.findViewById<FrameLayout>(android.R.id.content).addView(window, FrameLayout.LayoutParams(100, 150))
        var clicks = 0
        window.setOnClickListener { clicks++ }
        // With a 100×150 window these numbers give the clamps asserted below: x runs from 10 to
        // widthPixels − 110 and y from 30 to heightPixels − 170.
        window.setOnTouchListener(FloatingCallTouchListener(10, 30, 20, 100, 150, 1f))
        val screen = activity.resources.displayMetrics
        fun touch(action: Int, x: Float, y: Float) = window.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -900f, -900f)
        assertEquals(10f to 30f, window.x to window.y)
        touch(MotionEvent.ACTION_MOVE, 5000f, 5000f)
        assertEquals((screen.widthPixels - 110).toFloat() to (screen.heightPixels - 170).toFloat(), window.x to window.y)
        // After a release near the left edge, the window has snapped to x 10 once 300 ms have
        // passed. The drag is not counted as a click.
        touch(MotionEvent.ACTION_MOVE, 50f, 100f)
        touch(MotionEvent.ACTION_UP, 50f, 100f)
        advance(300)
        assertEquals(10f, window.x)
        assertEquals(0, clicks)

        // A press that moves only 3 by 1 pixels before release still counts as a click.
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_UP, 3f, 1f)
        assertEquals(1, clicks)
    }

    @Test
    fun theGroupGridKeepsATilePerParticipantAndRefreshesInPlace() {
        val host = CallHost()
        fun show(json: String, show: Boolean = false) =
            host.overlay(show) { callId = "grid"; mode = 2; scope = "group"; isCaller = true; status = "accepted"; peerName = "b"; participantsJson = json }
        fun participant(id: String, extra: String = "") = """{"userId":"$id","nickname":"$id","status":"joined"$extra}"""
        // The overlay is shown once before the room starts and sent again after the call runs. The
        // grid then holds one id per participant, in JSON order.
        show("[${participant("a")},${participant("b")},${participant("c")}]", show = true)
        host.start("grid", room = "room-grid")
        show("[${participant("a")},${participant("b")},${participant("c")}]")
        assertEquals(listOf("a", "b", "c"), Global.groupParticipantIds.toList())
        val tile = Global.groupParticipantTileViews[1]
        val plain = tile.background
        // A speaking flag keeps the same tile object in slot 1 and only swaps its background.
        show("[${participant("a")},${participant("b", ",\"speaking\":true")},${participant("c")}]")
        assertSame(tile, Global.groupParticipantTileViews[1])
        assertTrue(plain !== tile.background)
        // A participant dropped from the list, or marked left, loses its id.
        show("[${participant("a")},${participant("c")}]")
        assertEquals(listOf("a", "c"), Global.groupParticipantIds.toList())
        show("""[{"userId":"a","nickname":"a","status":"left"},${participant("c")}]""")
        assertEquals(listOf("c"), Global.groupParticipantIds.toList())
        host.close()
    }
}
