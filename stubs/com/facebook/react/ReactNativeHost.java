// Stand-in for React Native's ReactNativeHost: the app's package list and JS module name.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  /**
   * Ignores the application, which React Native's host keeps.
   */
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
