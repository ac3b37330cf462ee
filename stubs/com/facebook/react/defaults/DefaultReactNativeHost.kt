// Stand-in for React Native's DefaultReactNativeHost: builds a ReactHost over its packages.
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {

  protected open val isNewArchEnabled: Boolean
    get() = false

  protected open val isHermesEnabled: Boolean
    get() = true

  /** A host that loads the bundle embedded in the APK. */
  internal fun toReactHost(context: Context): ReactHost {
    // Always loads the embedded asset and ignores isHermesEnabled, whereas React Native's uses the
    // host's bundle file or asset name.
    val delegate =
        DefaultReactHostDelegate(
            jsMainModulePath = jsMainModuleName,
            jsBundleLoader =
                JSBundleLoader.createAssetLoader(context, "assets://index.android.bundle", true),
            reactPackages = packages,
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder(),
        )
    return ReactHostImpl(context, delegate, ComponentFactory(), true, useDeveloperSupport)
  }
}
