// Stand-in for React Native's JavaOnlyArray: a WritableArray backed by an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {
  private final ArrayList<Object> mValues = new ArrayList<>();

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(mValues);
  }
}
