/*
 * Checks call rules that need little UI. It covers settling a start for a given generation,
 * overlay locale normalisation and localised texts, room state normalisation, and refusing to turn
 * the speaker off when there is no other output.
 */
package uts.sdk.modules.pelronixCallSdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private var host: CallHost? = null

    @After
    fun close() {
        host?.close()
        // Tests change Global.overlayLocale, so it is reset to zh-CN for the next test.
        Global.overlayLocale = "zh-CN"
    }

    @Test
    fun aStartGenerationSettlesOnceAndACancelledStartReportsNoConnectFailure() {
        host = CallHost()
        val calls = Calls()
        val options = XmLiveKitCallStartOptions("c", LIVEKIT_URL, "t", "r", "u", "U", 2, success = { calls(it) }, fail = { calls(it) }, complete = { calls(it) })
        // A generation 1000 ahead of the current one, which isCurrentCall rejects.
        val generation = Global.callGeneration + 1000
        finishCancelledStart(options, generation)
        finishStartOnce(options, generation, true, result(0, "ok", "connected"))
        // The cancel settles the options once, and fail plus complete give two entries. The later
        // finishStartOnce for the same generation adds none.
        assertEquals(listOf("operation_cancelled", "operation_cancelled"), calls.statuses)
        assertEquals(1017, calls.last!!.errCode)
        assertFalse("connect_failed" in host!!.events.statuses)
        assertFalse(isCurrentCall(generation))
        assertTrue(isCurrentCall(Global.callGeneration))
    }

    @Test
    fun overlayLocalesNormaliseToTheTablesAndTextsFollowThem() {
        // en and EN_us become en-US, and zh_Hant_TW becomes zh-TW. fr and null fall back to zh-CN,
        // while ja-JP is kept as is.
        assertEquals(listOf("en-US", "en-US", "zh-TW", "zh-CN", "zh-CN", "ja-JP"), listOf("en", "EN_us", "zh_Hant_TW", "fr", null, "ja-JP").map(::normalizeOverlayLocale))
        Global.overlayLocale = "en-US"
        assertEquals("Hang up", localizedText("hangup"))
        assertEquals("camera permission was not granted", localizedPermissionDenied(localizedText("permission_camera")))
        // An unknown key gets a fixed fallback text rather than the key. Here that text is Chinese
        // even though the locale is en-US.
        assertEquals("未知错误", localizedText("no_such_key"))
        Global.overlayLocale = "zh-CN"
        assertEquals("挂断", localizedText("hangup"))
        assertEquals("3 人正在等待接听", localizedGroupWaitingCount(3))
    }

    @Test
    fun roomStatesNormaliseToTheirLastNameInCapitals() {
        // Whitespace is trimmed, and the part after the last dot is upper-cased.
        assertEquals(listOf("CONNECTED", "RECONNECTING", "DISCONNECTED"), listOf(" Room.State.Connected", "reconnecting", "State.DISCONNECTED ").map(::normalizeRoomConnectionState))
    }

    @Test
    fun turningTheSpeakerOffNeedsAnotherDeviceThanTheSpeaker() {
        // Without the telephony feature, the speaker is the only output device.
        val host = CallHost(earpiece = false).also { host = it }
        host.start("call-speaker")
        assertTrue(applySpeaker(Global.room!!, true))
        val refused = host.switch(false) { setLiveKitSpeakerEnabledByJs(it) }
        assertEquals(1016 to "speaker_unavailable", refused.errCode to refused.status)
        // The refusal leaves speakerEnabled on.
        assertTrue(Global.speakerEnabled)
    }
}
