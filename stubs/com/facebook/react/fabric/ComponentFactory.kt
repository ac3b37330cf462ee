// Stand-in for React Native's ComponentFactory: the renderer's component registry, which has no
// renderer here to serve.
package com.facebook.react.fabric

class ComponentFactory
