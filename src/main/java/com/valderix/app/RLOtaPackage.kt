/*
 * Registers RLOtaModule with React Native under RLOtaModule.NAME. getModule builds a new module
 * only for that name and returns null for any other name. The info provider advertises the module
 * with the same name and class, using the same flags as the chat sound package.
 */
package com.valderix.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registration payload for [RLOtaModule]. */
class RLOtaPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      if (name == RLOtaModule.NAME) RLOtaModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
      ReactModuleInfoProvider {
        mapOf(
            RLOtaModule.NAME to
                ReactModuleInfo(
                    RLOtaModule.NAME, RLOtaModule::class.java.name, false, false, false, false))
      }
}
