// Stand-in for React Native's DefaultReactHostDelegate: the bundle loader and packages of a host.
package com.facebook.react.defaults

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.hermes.HermesInstance

class DefaultReactHostDelegate(
    val jsMainModulePath: String,
    override val jsBundleLoader: JSBundleLoader,
    override val reactPackages: List<ReactPackage> = emptyList(),
    val jsRuntimeFactory: JSRuntimeFactory = HermesInstance(),
    val turboModuleManagerDelegateBuilder: DefaultTurboModuleManagerDelegate.Builder,
) : ReactHostDelegate
