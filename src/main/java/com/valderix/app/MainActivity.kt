package com.valderix.app

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "ValdeRix"

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
   * flags {@link DefaultNewArchitectureEntryPoint#getFabricEnabled()}
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passes null, not savedInstanceState, so a recreated activity restores no saved view state
    // and the React tree is rebuilt from JavaScript.
    super.onCreate(null)
    CallLockScreenGate.onActivityLaunched(this)
  }

  /**
   * The gate also runs when an already-running activity receives a new intent, not only on first
   * creation.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    CallLockScreenGate.onActivityLaunched(this)
  }
}
