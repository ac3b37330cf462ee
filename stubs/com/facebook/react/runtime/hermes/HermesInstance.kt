// Stand-in for React Native's HermesInstance: the Hermes engine, which cannot run off a device.
package com.facebook.react.runtime.hermes

import com.facebook.react.runtime.JSRuntimeFactory

class HermesInstance : JSRuntimeFactory()
