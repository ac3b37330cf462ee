// Stand-in for React Native's WritableArray: a list of values handed to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  void pushString(String value);

  ArrayList<Object> toArrayList();
}
