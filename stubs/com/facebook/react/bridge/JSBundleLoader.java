// Stand-in for React Native's JSBundleLoader: tells a JSBundleLoaderDelegate which script to load
// and returns its source URL.
package com.facebook.react.bridge;

import android.content.Context;

public abstract class JSBundleLoader {
  public static JSBundleLoader createAssetLoader(
      final Context context, final String assetUrl, final boolean loadSynchronously) {
    return new JSBundleLoader() {
      @Override
      public String loadScript(JSBundleLoaderDelegate delegate) {
        delegate.loadScriptFromAssets(context.getAssets(), assetUrl, loadSynchronously);
        return assetUrl;
      }
    };
  }

  public abstract String loadScript(JSBundleLoaderDelegate delegate);
}
