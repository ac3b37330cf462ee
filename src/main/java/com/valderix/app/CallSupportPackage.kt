/*
 * Registers the call-support native module with React Native, where the info provider advertises
 * the module's name and class, and getModule builds a fresh CallSupportModule when that name is
 * requested.
 */
package com.valderix.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class CallSupportPackage : BaseReactPackage() {
    /**
     * Any other name yields null, so this package supplies only the one module.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == CallSupportModule.NAME) CallSupportModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            CallSupportModule.NAME to ReactModuleInfo(
                CallSupportModule.NAME, CallSupportModule::class.java.name,
                false, false, false, false
            )
        )
    }
}
