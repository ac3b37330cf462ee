// Stand-in for the LiveKit React Native SDK's set-up: the real one configures its WebRTC audio
// engine; this one keeps the audio type that it was set up with.
package com.livekit.reactnative

import android.content.Context
import com.livekit.reactnative.audio.AudioType

object LiveKitReactNative {
  var audioType: AudioType? = null
    private set

  @JvmStatic
  fun setup(context: Context, audioType: AudioType) {
    this.audioType = audioType
  }
}
