// Stand-in for React Native's entry point: the real one loads the native engine's libraries, which
// cannot run off a device; this one marks React Native as loaded so that a host may start.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  var isLoaded: Boolean = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
