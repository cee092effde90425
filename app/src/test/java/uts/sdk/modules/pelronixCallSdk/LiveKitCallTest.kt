/*
 * End-to-end tests of the JS-facing call functions against a LiveKit room on a Robolectric device.
 * They cover incoming call notifications and their settings screen, permission requests, and
 * starting, failing and cancelling starts. They also cover event delivery as peers come and go,
 * hangup and room release, and camera, microphone and speaker switches. Each test builds its
 * CallHost through host so that close can tear it down.
 */
package uts.sdk.modules.pelronixCallSdk

import android.Manifest
import android.app.NotificationManager
import android.media.AudioManager
import android.provider.Settings
import com.pelronix.sdk.advance
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveKitCallTest {
    private var host: CallHost? = null

    /**
     * With no permissions, the CallHost default of microphone and camera applies. When permissions
     * are given, only those are granted.
     */
    private fun host(vararg permissions: String, earpiece: Boolean = true) =
        (if (permissions.isEmpty()) CallHost(earpiece) else CallHost(earpiece, *permissions)).also { host = it }

    @After
    fun close() {
        host?.close()
    }

    @Test
    fun callsAreAvailable() {
        assertTrue(isLiveKitCallAvailableByJs())
    }

    @Test
    fun anIncomingCallIsNotifiedBroughtToFrontDismissedAndItsSettingsOpened() {
        // Only notification permission is granted here.
        val host = host(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        val (incoming, shown) = host.options(XmLiveKitCallForegroundOptionsJSONObject().apply { callId = "incoming-1"; video = true })
        bringLiveKitCallToForegroundByJs(incoming)
        assertEquals("incoming_notification", shown.await().status)
        // The notification is looked up under id 7413. It carries a full-screen intent.
        val notification = shadowOf(notifications).getNotification(7413)
        assertEquals("视频来电", shadowOf(notification).contentTitle)
        assertNotNull(notification.fullScreenIntent)
        // The JS call reports full-screen intent availability exactly as NotificationManager does.
        assertEquals(canUseLiveKitIncomingFullScreenIntentByJs(), notifications.canUseFullScreenIntent())

        val (dismiss, dismissed) = host.options(XmLiveKitCallNotificationOptionsJSONObject().apply { callId = "incoming-1" })
        dismissLiveKitIncomingCallNotificationByJs(dismiss)
        assertEquals("notification_dismissed", dismissed.await().status)
        // Dismissing cancels that notification.
        assertNull(shadowOf(notifications).getNotification(7413))

        assertEquals("settings_opened", host.simple { openLiveKitIncomingFullScreenIntentSettingsByJs(it) }.status)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(host.activity).nextStartedActivity.action)
        // Once the activity is destroyed, opening the settings fails with 1011.
        host.controller.pause().stop().destroy()
        assertEquals(1011, host.simple { openLiveKitIncomingFullScreenIntentSettingsByJs(it) }.errCode)
    }

    @Test
    fun permissionIsGrantedForAudioButDeniedForVideoWithoutTheCamera() {
        val host = host(Manifest.permission.RECORD_AUDIO)
        // Each request awaits its second entry, the complete callback.
        fun request(video: Boolean) = host.options(XmLiveKitCallPermissionOptionsJSONObject().apply { this.video = video })
            .let { (options, calls) -> requestLiveKitCallPermissionByJs(options); calls.await(2) }
        assertEquals("granted", request(false).status)
        val denied = request(true)
        // With only RECORD_AUDIO granted, audio is granted. Video also needs the camera, so it is
        // refused with 1001 and a localised message.
        assertEquals(1001 to "permission_denied", denied.errCode to denied.status)
        assertEquals("未授予摄像头或麦克风权限", denied.errMsg)
    }

    @Test
    fun startConnectsTheRoomStartsTheForegroundServiceAndEmitsEvents() {
        val host = host()
        val started = host.start("call-start")
        assertEquals(0 to "connected", started.errCode to started.status)
        // The generated room id carries an RM_ prefix.
        assertTrue(Global.roomId.startsWith("RM_"))
        val service = shadowOf(host.app).nextStartedService
        // Starting a call starts PelroNixCallForegroundService, with the call id and camera state
        // as extras.
        assertEquals(PelroNixCallForegroundService::class.java.name, service.component!!.className)
        assertEquals("call-start" to true, service.getStringExtra("callId") to service.getBooleanExtra("cameraEnabled", false))
        // The first events are connected, then microphone and camera opening. Event 0 carries the
        // same room id.
        assertEquals(listOf("connected", "microphone_open", "camera_open"), host.events.statuses.take(3))
        assertEquals(Global.roomId, (host.events.results[0] as XmLiveKitCallEvent).roomId)
    }

    @Test
    fun aFailingConnectFailsAndANewerStartCancelsTheOlderOne() {
        val host = host()
        // An https URL is not a websocket endpoint, so the connect fails with 1002 and also emits
        // a connect_failed event.
        val (broken, brokenCalls) = host.startOptions("call-broken", url = "https://not-a-socket")
        startLiveKitCallByJs(broken)
        // await() returns the first entry, which is the fail callback.
        assertEquals(1002 to "connect_failed", brokenCalls.await().let { it.errCode to it.status })
        assertTrue("connect_failed" in host.events.statuses)

        val (older, olderCalls) = host.startOptions("call-older")
        val (newer, newerCalls) = host.startOptions("call-newer")
        // Two starts run back to back. The older one settles as cancelled with 1017, and the newer
        // one connects.
        startLiveKitCallByJs(older)
        startLiveKitCallByJs(newer)
        assertEquals(1017 to "operation_cancelled", olderCalls.await().let { it.errCode to it.status })
        assertEquals("connected", newerCalls.await().status)
    }

    @Test
    fun eventsFollowParticipantsJoiningAndLeavingUntilTurnedOff() {
        val host = host()
        host.start("call-events", room = "room-events")
        val peer = host.peer("bob", "room-events")
        // poll lets the 800 ms lifecycle check notice bob and his video.
        host.poll()
        assertTrue(host.events.results.any { it is XmLiveKitCallEvent && it.status == "participant_connected" && it.participantId == "bob" })
        assertTrue("remote_video_ready" in host.events.statuses)
        peer.disconnect()
        host.poll()
        assertTrue("participant_disconnected" in host.events.statuses)

        // After events are turned off, carol joining adds nothing.
        offLiveKitCallEventByJs()
        val seen = host.events.results.size
        host.peer("carol", "room-events")
        host.poll()
        assertEquals(seen, host.events.results.size)
    }

    @Test
    fun hangupDisconnectsStopsTheServiceAndCancelsAStartUnderWay() {
        val host = host()
        host.start("call-hangup", room = "room-hangup")
        val peer = host.peer("bob", "room-hangup")
        assertEquals("disconnected", host.simple { hangupLiveKitCallByJs(it) }.status)
        // The disconnected event marks the hangup as intentional, and the foreground service is
        // stopped.
        assertTrue(host.events.results.any { it is XmLiveKitCallEvent && it.status == "disconnected" && it.intentional == true })
        assertEquals(PelroNixCallForegroundService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
        // bob no longer sees alice in the room.
        assertTrue(peer.remoteParticipants.isEmpty())

        val (starting, startCalls) = host.startOptions("call-abandoned")
        startLiveKitCallByJs(starting)
        // A hangup while a start is under way cancels that start with 1017 and leaves no room.
        assertEquals("disconnected", host.simple { hangupLiveKitCallByJs(it) }.status)
        assertEquals(1017 to "operation_cancelled", startCalls.await().let { it.errCode to it.status })
        assertNull(Global.room)

        host.start("call-released", room = "room-released")
        // Releasing for the current generation clears roomName and the microphone flag.
        releaseRoom(expectedGeneration = Global.callGeneration)
        assertEquals("" to false, Global.roomName to Global.microphoneEnabled)
    }

    @Test
    fun cameraMicrophoneSpeakerAndCameraSwitchFollowTheRoomAndNeedOne() {
        val host = host()
        val notConnected = listOf(
            host.switch(false) { setLiveKitCameraEnabledByJs(it) },
            host.switch(false) { setLiveKitMicrophoneEnabledByJs(it) },
            host.switch(true) { setLiveKitSpeakerEnabledByJs(it) },
            host.simple { switchLiveKitCameraByJs(it) },
        )
        // With no room, each of the four switches fails with 1004.
        assertEquals(List(4) { 1004 to "not_connected" }, notConnected.map { it.errCode to it.status })

        host.start("call-media")
        val audio = host.app.getSystemService(AudioManager::class.java)
        // The default video call starts with the speakerphone on.
        assertTrue(audio.isSpeakerphoneOn)
        val track = Global.room!!.localParticipant.videoTrackPublications.single().second as LocalVideoTrack
        assertEquals("camera_switched", host.simple { switchLiveKitCameraByJs(it) }.status)
        // The camera switch moves the local track to the back camera.
        assertEquals(CameraPosition.BACK, track.options.position)
        assertEquals("microphone_closed", host.switch(false) { setLiveKitMicrophoneEnabledByJs(it) }.status)
        assertFalse(Global.room!!.localParticipant.isSpeaking)
        assertEquals("speaker_closed", host.switch(false) { setLiveKitSpeakerEnabledByJs(it) }.status)
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals("camera_closed", host.switch(false) { setLiveKitCameraEnabledByJs(it) }.status)
        // Turning the camera off mutes its publication instead of removing it.
        assertTrue(Global.room!!.localParticipant.videoTrackPublications.single().first.muted)
        assertEquals("camera_open", host.switch(true) { setLiveKitCameraEnabledByJs(it) }.status)
        advance(0)
        // Turning the camera back on sends the service a new start intent with cameraEnabled true.
        val update = shadowOf(host.app).allStartedServices.last()
        assertTrue(update.getBooleanExtra("cameraEnabled", false))
    }
}
