// Stand-in for React Native's ReactHostDelegate and JSRuntimeFactory: what a ReactHostImpl runs.
package com.facebook.react.runtime

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader

interface ReactHostDelegate {
  val jsBundleLoader: JSBundleLoader
  val reactPackages: List<ReactPackage>
}

abstract class JSRuntimeFactory
