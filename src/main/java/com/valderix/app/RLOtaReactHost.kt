package com.valderix.app

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance

/**
 * The OTA-aware React host. Resolves the JS bundle via [RLOtaBundleLoader] (active OTA first,
 * embedded APK bundle otherwise). Created once and reused afterwards.
 */
object RLOtaReactHost {

  /**
   * Once set it is never cleared, so later calls return this host and ignore their packages
   * argument.
   */
  private var host: ReactHost? = null

  /**
   * Synchronized so concurrent first calls build only one host.
   */
  @Synchronized
  fun get(context: Context, packages: List<ReactPackage>): ReactHost {
    host?.let { return it }
    // The bundle loader and the host keep the application context, so they outlive any activity.
    val app = context.applicationContext
    val delegate =
        DefaultReactHostDelegate(
            jsMainModulePath = "index",
            jsBundleLoader = RLOtaBundleLoader(app),
            reactPackages = packages,
            jsRuntimeFactory = HermesInstance(),
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder(),
        )
    val registry = ComponentFactory()
    DefaultComponentsRegistry.register(registry)
    val created = ReactHostImpl(app, delegate, registry, true, false)
    host = created
    return created
  }
}
