/*
 * Drives the call overlay through CallHost on a fixed 393×851 dp screen and inspects the views it
 * publishes on Global. It covers one-to-one ringing and connected layouts, minimising to a
 * draggable window, a group invite followed by a participant grid, the callee's camera preview
 * before answering, and the main and picture-in-picture renderers. Overlay calls with show = false
 * update the existing overlay in place. advance(0) after an action lets posted UI work land before
 * views are read.
 */
package uts.sdk.modules.pelronixCallSdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.pelronix.sdk.advance
import io.livekit.android.renderer.TextureViewRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class CallOverlayTest {
    private val host = CallHost()

    @After
    fun close() = host.close()

    /**
     * Each control is a LinearLayout with its icon at index 0 and its label at index 1. This reads
     * the labels in order, and icons reads the drawables the same way.
     */
    private fun labels(row: LinearLayout?) = (0 until row!!.childCount).map { ((row.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString() }

    private fun icons(row: LinearLayout?) = (0 until row!!.childCount).map { ((row.getChildAt(it) as LinearLayout).getChildAt(0) as ImageView).drawable }

    /**
     * Depth-first search of the whole subtree, putting each parent before its descendants.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): List<T> = (0 until childCount).flatMap { index ->
        val child = getChildAt(index)
        (if (type.isInstance(child)) listOf(type.cast(child)) else emptyList()) + ((child as? ViewGroup)?.find(type) ?: emptyList())
    }

    /**
     * Down time and event time are both now, with metaState 0.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun aOneToOneVideoOverlayRingsConnectsAndMinimisesToADraggableWindow() {
        // When ringing as callee, the overlay is added to the activity's content view and offers
        // Decline and Accept. The texts are English because the locale is en.
        assertEquals("overlay_shown", host.overlay { callId = "v1"; mode = 2; isCaller = false; status = "ringing"; peerName = "Bob"; locale = "en" }.status)
        assertSame(host.activity.findViewById<ViewGroup>(android.R.id.content), Global.videoLayer!!.parent)
        assertEquals("Video call" to "Incoming video call", Global.headerTitleView!!.text.toString() to Global.durationTextView!!.text.toString())
        assertEquals(View.VISIBLE, Global.profileWrapView!!.visibility)
        assertEquals("Bob", Global.peerNameView!!.text.toString())
        assertEquals(listOf("Decline", "Accept"), labels(Global.bottomControlsView))
        assertTrue(icons(Global.bottomControlsView).all { it != null })

        host.start("v1", room = "room-v1")
        host.peer("bob", "room-v1")
        host.poll()
        // The update switches to zh-CN and accepted. The texts change language, the profile block
        // hides, and the controls become microphone, hang up and speaker.
        host.overlay(show = false) { callId = "v1"; mode = 2; isCaller = false; status = "accepted"; peerName = "Bob"; durationText = "00:05"; locale = "zh-CN" }
        assertEquals("视频通话" to "00:05", Global.headerTitleView!!.text.toString() to Global.durationTextView!!.text.toString())
        assertEquals(listOf("麦克风", "挂断", "扬声器"), labels(Global.bottomControlsView))
        assertEquals(View.GONE, Global.profileWrapView!!.visibility)
        val (text, textCalls) = host.options(XmLiveKitCallTextOptionsJSONObject().apply { this.text = "00:06" })
        // The duration text can be set on its own. The result arrives before the view changes,
        // hence the advance(0) below.
        setLiveKitCallDurationTextByJs(text)
        assertEquals("duration_text_updated", textCalls.await().status)
        advance(0)
        assertEquals("00:06", Global.durationTextView!!.text.toString())

        assertEquals("overlay_hidden", host.simple { hideLiveKitCallOverlayByJs(it) }.status)
        advance(0)
        // Hiding drops the full layer and leaves a minimised window that renders bob's camera.
        assertNull(Global.videoLayer)
        val window = Global.minimizedVideoLayer!!
        assertEquals("camera:bob", (Global.minimizedVideoRenderer!!.track!!.name))
        val density = host.activity.resources.displayMetrics.density
        // The margin is 12 dp, rounded to pixels; at density 2 it is 24 px.
        val margin = Math.round(12 * density)
        touch(window, MotionEvent.ACTION_DOWN, 0f, 0f)
        // A drag far past the screen edge is clamped. x stops at the left margin, and y stops at
        // heightPixels − round(144 dp) − margin.
        touch(window, MotionEvent.ACTION_MOVE, -5000f, 5000f)
        assertEquals(margin.toFloat(), window.x)
        val screen = host.activity.resources.displayMetrics
        assertEquals((screen.heightPixels - Math.round(144 * density) - margin).toFloat(), window.y)
        touch(window, MotionEvent.ACTION_UP, -5000f, 5000f)
        // A down and up that move one pixel count as a tap, which emits native_ui_restore.
        touch(window, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(window, MotionEvent.ACTION_UP, 1f, 1f)
        assertTrue(host.events.statuses.contains("native_ui_restore"))
    }

    @Test
    fun aGroupCallShowsWhoIsInvitedThenAGridWithATilePerParticipant() {
        // bob is the initiator and has joined, alice is self, and carol and dave are still
        // invited.
        val invited = """[{"userId":"bob","nickname":"Bob","status":"joined","isInitiator":true},{"userId":"alice","nickname":"Alice","status":"invited","isSelf":true},{"userId":"carol","nickname":"Carol","status":"invited"},{"userId":"dave","nickname":"Dave","status":"invited"}]"""
        host.overlay { callId = "g1"; mode = 2; scope = "group"; isCaller = false; status = "ringing"; peerName = "Bob"; groupName = "Lunch club"; participantsJson = invited; locale = "en" }
        val incoming = Global.groupIncomingView!!
        assertEquals(View.VISIBLE, incoming.visibility)
        val texts = incoming.find(TextView::class.java).map { it.text.toString() }
        // The invite shows the group and initiator names and initials for the other invitees. It
        // counts invitees still waiting other than self: carol and dave make 2.
        assertTrue(texts.containsAll(listOf("Lunch club", "Bob", "Invited you to join a group call", "Also in this call:", "C", "D", "2 waiting to answer")))
        assertEquals(listOf("Decline", "Accept"), labels(Global.bottomControlsView))

        host.start("g1", room = "room-g1")
        host.peer("bob", "room-g1")
        val joined = """[{"userId":"alice","nickname":"Alice","status":"joined"},{"userId":"bob","nickname":"Bob","status":"joined","speaking":true},{"userId":"carol","nickname":"Carol","status":"joined","microphoneEnabled":false},{"userId":"dave","nickname":"Dave","status":"invited"}]"""
        host.overlay(show = false) { callId = "g1"; mode = 2; scope = "group"; isCaller = false; status = "accepted"; peerName = "Bob"; groupName = "Lunch club"; participantsJson = joined; cameraEnabled = true; locale = "zh-CN" }
        host.poll()
        assertEquals(View.GONE, incoming.visibility)
        // Tiles follow the order of participantsJson.
        assertEquals(listOf("alice", "bob", "carol", "dave"), Global.groupParticipantIds.toList())
        // Only alice and bob publish cameras here. carol has no room in this test and dave has not
        // joined, so their renderers have no track.
        assertEquals(listOf("camera:alice", "camera:bob", null, null), Global.groupParticipantRenderers.map { it.track?.name })
        // The microphone marker shows only for carol, whose microphoneEnabled is false.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE), Global.groupParticipantMicrophoneViews.map { it.visibility })
        // dave is still invited, so his tile shows the waiting text.
        assertEquals("等待接听", Global.groupParticipantStatusViews[3].text.toString())
        assertTrue(host.events.statuses.contains("active_speakers_changed"))
    }

    @Test
    fun theCalleesCameraPreviewShowsWhileRingingAndGoesWhenAnswered() {
        host.overlay { callId = "p1"; mode = 2; isCaller = false; status = "ringing"; peerName = "Bob"; cameraEnabled = true }
        val preview = Global.preAnswerPreviewView!!
        // The preview sits inside the overlay layer and starts on the front camera.
        assertTrue(Global.videoLayer!!.find(PreviewView::class.java).contains(preview))
        assertSame(CameraSelector.DEFAULT_FRONT_CAMERA, preview.camera)
        // Switching before any room exists turns the preview to the back camera and still reports
        // success.
        assertEquals("camera_switched", host.simple { switchLiveKitCameraByJs(it) }.status)
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, preview.camera)
        val provider = ProcessCameraProvider.getInstance(host.app).get()
        // The camera is bound to the activity while the preview shows.
        assertSame(host.activity, provider.binding!!.owner)

        host.start("p1", room = "room-p1")
        advance(0)
        // Answering removes the preview, detaches its container from the layer and unbinds the
        // camera.
        assertNull(Global.preAnswerPreviewView)
        assertNull((preview.parent as View).parent)
        assertNull(provider.binding)
    }

    @Test
    fun videoRenderersSyncSwapAndHide() {
        // Swapping with no call under way fails with 1014.
        assertEquals(1014, host.simple { swapLiveKitVideoPaneByJs(it) }.errCode)
        host.overlay { callId = "r1"; mode = 2; isCaller = true; status = "accepted"; peerName = "Bob" }
        host.start("r1", room = "room-r1")
        host.peer("bob", "room-r1")
        assertEquals("video_render_synced", host.simple { syncLiveKitVideoRenderersByJs(it) }.status)
        advance(0)
        val main = Global.mainRenderer!!
        val pip = Global.pipRenderer!!
        // After sync, the main pane shows the peer and the small pane shows the local camera.
        assertEquals("camera:bob" to "camera:alice", main.track?.name to pip.track?.name)
        assertEquals("video_pane_swapped", host.simple { swapLiveKitVideoPaneByJs(it) }.status)
        advance(0)
        assertEquals("camera:alice" to "camera:bob", main.track?.name to pip.track?.name)
        // Once swapped, the main renderer shows alice's own camera and is mirrored.
        assertTrue(main.mirrored)

        assertEquals("video_render_hidden", host.simple { hideLiveKitVideoRenderersByJs(it) }.status)
        advance(0)
        // Hiding releases both renderers and removes the layer, but keeps the room.
        assertTrue(main.released && pip.released)
        assertNull(Global.videoLayer)
        assertNotNull(Global.room)
    }
}
