// Stand-in for React Native's ReactContext: the context that the native modules share, with the
// current activity, the host lifecycle listeners and the modules by name (its host gives those).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
      new CopyOnWriteArraySet<>();
  private WeakReference<Activity> mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public NativeModule getNativeModule(String moduleName) {
    return null;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }

  /**
   * Only adds the listener; React Native's also calls onHostResume at once when the host is
   * already resumed.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) listener.onHostDestroy();
    mCurrentActivity = null;
  }
}
