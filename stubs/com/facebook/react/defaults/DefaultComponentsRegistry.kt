// Stand-in for React Native's DefaultComponentsRegistry: registers the renderer's components,
// which have no renderer here.
package com.facebook.react.defaults

import com.facebook.react.fabric.ComponentFactory

object DefaultComponentsRegistry {
  @JvmStatic fun register(componentFactory: ComponentFactory) = Unit
}
