// Stand-in for React Native's Arguments: maps and arrays handed to JS, here plain Java ones.
package com.facebook.react.bridge;

public class Arguments {
  /**
   * Returns a JavaOnlyMap; React Native's returns a WritableNativeMap.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
