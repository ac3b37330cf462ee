// Stand-in for React Native's ReactHostImpl. The real host runs the JS bundle in Hermes with the
// native renderer, which cannot run off a device. This one does the host's part that the app's
// classes rely on: it loads the bundle through its delegate's JSBundleLoader (recording what it was
// asked to load), creates the ReactApplicationContext, hands out native modules by name from its
// packages, passes host resume/pause/destroy on to the context, and reloads.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.fabric.ComponentFactory;
import java.util.HashMap;
import java.util.Map;

public class ReactHostImpl implements ReactHost {
  private final Context mContext;
  private final ReactHostDelegate mDelegate;
  private final Map<String, NativeModule> mModules = new HashMap<>();
  private ReactApplicationContext mReactContext;
  private String mLoadedScript;
  private String mSourceUrl;

  /**
   * Ignores the component factory and the packager and dev-support flags, which React Native's
   * host uses.
   */
  public ReactHostImpl(
      Context context,
      ReactHostDelegate delegate,
      ComponentFactory componentFactory,
      boolean allowPackagerServerAccess,
      boolean useDevSupport) {
    mContext = context;
    mDelegate = delegate;
  }

  @Override
  public synchronized ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  /** The script file or asset URL that the last load was asked to run. */
  public synchronized String getLoadedScript() {
    return mLoadedScript;
  }

  /** The source URL that the last load returned. */
  public synchronized String getSourceUrl() {
    return mSourceUrl;
  }

  /**
   * Loads at once on the calling thread, whereas React Native's host starts asynchronously and
   * returns a task.
   */
  @Override
  public synchronized void start() {
    if (!ReactNativeApplicationEntryPoint.isLoaded()) {
      throw new IllegalStateException("React Native is not loaded: call loadReactNative first");
    }
    if (mReactContext == null) load();
  }

  @Override
  public synchronized void reload(String reason) {
    Activity activity = mReactContext == null ? null : mReactContext.getCurrentActivity();
    for (NativeModule module : mModules.values()) module.invalidate();
    mModules.clear();
    mReactContext = null;
    start();
    if (activity != null) mReactContext.onHostResume(activity);
  }

  private void load() {
    mReactContext =
        new ReactApplicationContext(mContext) {
          @Override
          public NativeModule getNativeModule(String moduleName) {
            return module(moduleName, this);
          }
        };
    mSourceUrl =
        mDelegate
            .getJsBundleLoader()
            .loadScript(
                new JSBundleLoaderDelegate() {
                  @Override
                  public void loadScriptFromAssets(
                      AssetManager assetManager, String assetURL, boolean loadSynchronously) {
                    mLoadedScript = assetURL;
                  }

                  @Override
                  public void loadScriptFromFile(
                      String fileName, String sourceURL, boolean loadSynchronously) {
                    mLoadedScript = fileName;
                  }
                });
  }

  private synchronized NativeModule module(String name, ReactApplicationContext reactContext) {
    if (reactContext != mReactContext) return null;
    NativeModule module = mModules.get(name);
    if (module != null) return module;
    for (ReactPackage reactPackage : mDelegate.getReactPackages()) {
      module = reactPackage.getModule(name, reactContext);
      if (module != null) {
        mModules.put(name, module);
        return module;
      }
    }
    return null;
  }

  @Override
  public synchronized void onHostResume(Activity activity) {
    if (mReactContext != null) mReactContext.onHostResume(activity);
  }

  @Override
  public synchronized void onHostPause(Activity activity) {
    if (mReactContext != null) mReactContext.onHostPause();
  }

  @Override
  public synchronized void onHostDestroy(Activity activity) {
    if (mReactContext != null) mReactContext.onHostDestroy();
  }
}
