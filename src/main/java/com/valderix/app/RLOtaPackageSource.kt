package com.valderix.app

import com.facebook.react.ReactPackage

/**
 * Supplies the full package list for the OTA-aware [RLOtaReactHost].
 */
interface RLOtaPackageSource {
  /**
   * Expected to return every package the app uses, not just RLOtaPackage.
   */
  fun otaPackages(): List<ReactPackage>
}
