package com.valderix.app

import android.content.Context

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate

/**
 * Loads the OTA bundle from disk when one is installed, else the bundle shipped in the APK.
 */
class RLOtaBundleLoader(private val context: Context) : JSBundleLoader() {
  /**
   * The returned string is the source URL: the OTA file path, or the assets URL of the embedded
   * bundle.
   */
  override fun loadScript(delegate: JSBundleLoaderDelegate): String {
    val file = RLOtaBoot.bundleFile(context)
    return if (file != null) {
      delegate.loadScriptFromFile(file, file, false)
      file
    } else {
      delegate.loadScriptFromAssets(context.assets, "assets://index.android.bundle", true)
      "assets://index.android.bundle"
    }
  }
}
