// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether the renderer is enabled.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
