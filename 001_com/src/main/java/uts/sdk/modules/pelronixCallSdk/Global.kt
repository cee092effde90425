/*
 * Holds the call module's shared state as mutable fields on a companion object, so all code in the
 * process reads and writes one copy. The fields cover the LiveKit room and connection bookkeeping,
 * the camera, microphone and speaker toggles, the full-screen and minimized video views with their
 * tracks, flags for video readiness events, the overlay's call and group-participant data, and the
 * CameraX preview shown before answering. No methods are declared here, so the code that uses
 * these fields decides when to set and reset them.
 */
package uts.sdk.modules.pelronixCallSdk

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView

import io.dcloud.uts.UTSArray
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

open class Global {
    /**
     * Companion members behave like statics: values persist across calls and screens until the
     * process ends or some code overwrites them.
     */
    companion object {
        var room: Room? = null
        /**
         * Starts at -1 while callGeneration starts at 0, so before any assignment this value
         * cannot equal the current call generation; connectingRoomGeneration uses the same
         * default.
         */
        var roomGeneration = -1
        var connectingRoom: Room? = null
        var connectingRoomGeneration = -1
        var callGeneration = 0
        /**
         * Holds Int generation numbers, the same type as callGeneration, and starts empty.
         */
        var settledStartGenerations: UTSArray<Int> = UTSArray()
        var roomName = ""
        var roomId = ""
        var foregroundCallId = ""
        var lastRoomConnectionState = ""
        var lifecyclePollGeneration = 0
        var remoteParticipantIds: UTSArray<String> = UTSArray()
        var intentionalDisconnect = false
        var cameraEnabled = false
        var microphoneEnabled = false
        var speakerEnabled = false
        /**
         * Null until a listener is assigned; because the type is nullable, each caller must check
         * it before delivering an event.
         */
        var eventCallback: ((XmLiveKitCallEvent) -> Unit)? = null

        var videoMode = false
        var overlaySuppressed = false
        var videoLayer: FrameLayout? = null

        var mainRenderer: TextureViewRenderer? = null
        var pipRenderer: TextureViewRenderer? = null
        var pipContainerView: FrameLayout? = null

        var minimizedVideoLayer: FrameLayout? = null
        var minimizedVideoRenderer: TextureViewRenderer? = null
        /**
         * Kept apart from mainVideoTrack and pipVideoTrack, so the minimized view can keep its own
         * track reference.
         */
        var minimizedVideoTrack: VideoTrack? = null
        var minimizedVideoFallbackView: View? = null
        var durationTextView: TextView? = null
        var peerNameView: TextView? = null
        var statusTextView: TextView? = null
        var profileWrapView: LinearLayout? = null
        var profileAvatarView: View? = null
        var profileAvatarSource = ""
        var videoToolsView: LinearLayout? = null
        var bottomControlsView: LinearLayout? = null
        var headerTitleView: TextView? = null
        var minimizeButtonView: FrameLayout? = null
        var inviteButtonView: TextView? = null
        var cameraIconView: ImageView? = null
        var cameraLabelView: TextView? = null
        var microphoneIconView: ImageView? = null
        var microphoneLabelView: TextView? = null
        var speakerIconView: ImageView? = null
        var speakerLabelView: TextView? = null
        var hangupLabelView: TextView? = null

        var mainVideoTrack: VideoTrack? = null
        var pipVideoTrack: VideoTrack? = null
        var localVideoTrack: VideoTrack? = null
        var remoteVideoTrack: VideoTrack? = null
        var mainPaneLocal = false
        /**
         * Defaults to true, so the front camera is preferred until code changes this value.
         */
        var preferFrontCamera = true
        var cameraSwitchInitialized = false
        var remoteParticipantSeen = false
        
        /**
         * These three flags start false and remain set until code clears them.
         */
        var localVideoReadyEmitted = false
        var remoteVideoReadyEmitted = false
        var videoLayerReadyEmitted = false
        var lastVideoTrackStateMessage = ""

        var overlayMode: Number = 1
        var overlayCallId = ""
        var overlayAppId = ""
        var overlayScope = "single"
        var overlayGroupName = ""
        /**
         * Stored as JSON text; the default is an empty JSON array, so parsing it before any call
         * data arrives yields zero participants.
         */
        var overlayParticipantsJson = "[]"
        var overlayCanInvite = false
        var overlayLocale = "zh-CN"
        var localUserId = ""
        var groupGridView: LinearLayout? = null
        var groupIncomingView: LinearLayout? = null
        var groupIncomingSnapshotKey = ""
        var groupParticipantIds: UTSArray<String> = UTSArray()
        /**
         * Nothing here links these lists to groupParticipantIds by length or order, so code that
         * adds or removes a participant must update each list it depends on.
         */
        var groupParticipantRenderers: UTSArray<TextureViewRenderer> = UTSArray()
        var groupParticipantTracks: UTSArray<VideoTrack> = UTSArray()
        var groupParticipantTileViews: UTSArray<FrameLayout> = UTSArray()
        var groupParticipantAvatarViews: UTSArray<View> = UTSArray()
        var groupParticipantMicrophoneViews: UTSArray<ImageView> = UTSArray()
        var groupParticipantStatusViews: UTSArray<TextView> = UTSArray()
        var groupGridSnapshotKey = ""
        var groupConnectedParticipantIds: UTSArray<String> = UTSArray()
        var groupCameraEnabledIds: UTSArray<String> = UTSArray()
        var groupSpeakingIds: UTSArray<String> = UTSArray()
        var groupMicrophoneEnabledIds: UTSArray<String> = UTSArray()
        var overlayIsCaller = false
        var overlayStatus = "idle"
        var overlayPeerName = ""
        var overlayPeerAvatar = ""
        var overlayDurationText = ""

        var preAnswerPreviewView: PreviewView? = null
        var preAnswerPreviewContainerView: FrameLayout? = null
        /**
         * ProcessCameraProvider is the CameraX object that binds camera use cases to a lifecycle;
         * it is null until a preview has been set up.
         */
        var preAnswerPreviewProvider: ProcessCameraProvider? = null
        var preAnswerPreviewStarting = false
    }
}
