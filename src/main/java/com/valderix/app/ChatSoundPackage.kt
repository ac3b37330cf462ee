/*
 * Registers the chat sound native module with React Native. The info provider advertises the
 * module under ChatSoundModule.NAME, and getModule builds a new ChatSoundModule when the framework
 * asks for that name.
 */
package com.valderix.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Bridge registration for [ChatSoundModule]. */
class ChatSoundPackage : BaseReactPackage() {

    /**
     * Only [ChatSoundModule.NAME] yields a module; any other name returns null so another package
     * can supply it.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return if (name == ChatSoundModule.NAME) ChatSoundModule(reactContext) else null
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // The four false flags mark the module as not overriding an existing one, created
            // lazily, not a C++ module and not a TurboModule.
            mapOf(
                ChatSoundModule.NAME to ReactModuleInfo(
                    ChatSoundModule.NAME,
                    ChatSoundModule::class.java.name,
                    false,
                    false,
                    false,
                    false
                )
            )
        }
    }
}
