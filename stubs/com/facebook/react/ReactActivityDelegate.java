// Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost and passes
// the activity's resume, pause and destroy on to it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  /**
   * Only starts the host, whereas React Native's also shows the main component, whose name is
   * ignored here.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }
}
