// Stand-in for React Native's DefaultReactHost: the app's one default host.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
  private var reactHost: ReactHost? = null

  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      reactHost
          ?: (reactNativeHost as DefaultReactNativeHost).toReactHost(context).also { reactHost = it }
}
