// Stand-in for React Native's JavaOnlyMap: a WritableMap backed by a HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> mValues = new HashMap<>();

  @Override
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  /**
   * An int is kept here as an Integer, unlike React Native's JavaOnlyMap, which stores it as a
   * Double.
   */
  @Override
  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putMap(String key, WritableMap value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(String key, WritableArray value) {
    mValues.put(key, value);
  }

  /** Nested maps and arrays come out as HashMaps and ArrayLists. */
  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> out = new HashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof WritableMap) value = ((WritableMap) value).toHashMap();
      if (value instanceof WritableArray) value = ((WritableArray) value).toArrayList();
      out.put(entry.getKey(), value);
    }
    return out;
  }
}
