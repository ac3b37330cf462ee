// Stand-in for the PackageList that React Native's autolinking generates: no autolinked library is
// present here, so it lists no package.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  /**
   * Always empty, unlike the generated list, which also includes MainReactPackage.
   */
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
