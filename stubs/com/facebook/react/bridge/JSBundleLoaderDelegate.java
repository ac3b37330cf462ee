// Stand-in for React Native's JSBundleLoaderDelegate: what loads a script into the JS engine.
package com.facebook.react.bridge;

import android.content.res.AssetManager;

public interface JSBundleLoaderDelegate {
  void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously);

  void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously);
}
