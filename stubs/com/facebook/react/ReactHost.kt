// Stand-in for React Native's ReactHost: starts, reloads and hands host lifecycle to the React
// context that runs the app's JS bundle.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()

  /**
   * Returns nothing, whereas React Native's reload and start return a task.
   */
  fun reload(reason: String)

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
