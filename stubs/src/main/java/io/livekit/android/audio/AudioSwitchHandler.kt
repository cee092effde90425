// Stand-in for the LiveKit client SDK's AudioSwitchHandler: hands on to twilio's real AudioSwitch,
// started and activated, so the devices and the chosen route are the device's own.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler(context: Context) {
    private val audioSwitch = AudioSwitch(context).apply {
        start { _, _ -> }
        activate()
    }

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch.availableAudioDevices

    fun selectDevice(audioDevice: AudioDevice?) = audioSwitch.selectDevice(audioDevice)

    fun stop() = audioSwitch.stop()
}
