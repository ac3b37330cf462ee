/*
 * Configures the React Native runtime for this process. The host object supplies the autolinked
 * packages plus three added ones, and exposes that same set through RLOtaPackageSource so the
 * reactHost getter can pass it to RLOtaReactHost. If building that host throws, the default host
 * is used instead. onCreate prepares audio, notification channels and the OTA boot step before
 * loading React Native.
 */
package com.valderix.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this), RLOtaPackageSource {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(CallSupportPackage())
              add(RLOtaPackage())
              add(ChatSoundPackage())
            }

        // packages resolves to the getPackages override above, so the OTA host gets the same
        // package set.
        override fun otaPackages(): List<ReactPackage> = packages

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true

        override val isHermesEnabled: Boolean = true
      }

  /**
   * As a getter this runs on every access, and any Throwable from the OTA path is logged and
   * replaced by the default host.
   */
  override val reactHost: ReactHost
    get() =
        try {
          RLOtaReactHost.get(applicationContext, (reactNativeHost as RLOtaPackageSource).otaPackages())
        } catch (t: Throwable) {
          android.util.Log.e("MainApplication", "OTA host failed, using the default host", t)
          DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)
        }

  override fun onCreate() {
    super.onCreate()
    // A LiveKit setup failure is only logged, so the rest of startup still runs.
    try {
      LiveKitReactNative.setup(this, AudioType.CommunicationAudioType())
    } catch (t: Throwable) {
      android.util.Log.e("MainApplication", "LiveKitReactNative.setup failed", t)
    }
    CallNotificationChannels.ensure(this)
    MessageNotificationChannel.ensure(this)
    RLOtaBoot.install(this)
    loadReactNative(this)
  }
}
