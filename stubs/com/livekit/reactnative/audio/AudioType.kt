// Stand-in for the LiveKit React Native SDK's audio types.
package com.livekit.reactnative.audio

/**
 * Only CommunicationAudioType; the SDK also has MediaAudioType.
 */
sealed class AudioType {
  class CommunicationAudioType : AudioType()
}
