// Stand-in for React Native's DefaultTurboModuleManagerDelegate: the native TurboModule manager's
// builder, which the host here does not need.
package com.facebook.react.defaults

class DefaultTurboModuleManagerDelegate {
  class Builder
}
