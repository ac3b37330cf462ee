/*
 * Exposes RLOtaBoot's update operations to JavaScript as promise-based methods under the name
 * RLOta. Most methods resolve with whatever RLOtaBoot returns, unchanged. getState converts
 * RLOtaBoot's JSON state into a bridge map through toMap. download checks the enabled flag before
 * it queues any work.
 */
package com.valderix.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Native bridge for the OTA decider.
 * All methods delegate to [RLOtaBoot]; `download` runs off the JS thread and resolves with
 * the id returned by [RLOtaBoot.download].
 */
class RLOtaModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "RLOta"
    /**
     * A single thread shared by every module instance, so downloads run one at a time in the order
     * they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
  }

  override fun getName(): String = NAME

  /**
   * Copies each top-level key according to its runtime type. A Long becomes a double because
   * bridge maps have no long type, and nested objects recurse. Any other value, such as
   * JSONObject.NULL, is stored as its toString text.
   */
  private fun toMap(o: JSONObject): WritableMap {
    val m = Arguments.createMap()
    for (k in o.keys()) {
      when (val v = o.get(k)) {
        is Boolean -> m.putBoolean(k, v)
        is Int -> m.putInt(k, v)
        is Long -> m.putDouble(k, v.toDouble())
        is Double -> m.putDouble(k, v)
        is String -> m.putString(k, v)
        is JSONObject -> m.putMap(k, toMap(v))
        is JSONArray -> {
          val a = Arguments.createArray()
          // Array elements are always pushed as strings, so numbers or objects inside an array
          // reach JS in their text form.
          for (i in 0 until v.length()) a.pushString(v.optString(i))
          m.putArray(k, a)
        }
        else -> m.putString(k, v.toString())
      }
    }
    return m
  }

  @ReactMethod
  fun getState(promise: Promise) {
    try {
      promise.resolve(toMap(RLOtaBoot.state(reactContext.applicationContext)))
    } catch (t: Throwable) {
      promise.reject("E_STATE", t.message, t)
    }
  }

  @ReactMethod
  fun download(manifest: String, signature: String, url: String, promise: Promise) {
    // Checked on the calling thread, so a disabled build rejects at once without queuing work.
    if (!RLOtaBoot.enabled) {
      promise.reject("E_DISABLED", "Over-the-air updates are off in debug builds")
      return
    }
    val context = reactContext.applicationContext
    worker.execute {
      try {
        val id = RLOtaBoot.download(context, manifest, signature, url)
        promise.resolve(Arguments.createMap().apply { putString("id", id) })
      } catch (e: RLOtaBoot.OtaException) {
        promise.reject(e.code, e.message)
      } catch (t: Throwable) {
        promise.reject("E_IO", t.message, t)
      }
    }
  }

  @ReactMethod
  fun confirm(promise: Promise) {
    promise.resolve(RLOtaBoot.confirm(reactContext.applicationContext))
  }

  @ReactMethod
  fun failEarly(reason: String, promise: Promise) {
    // The reason is cut to its first 60 characters before it reaches RLOtaBoot.
    promise.resolve(RLOtaBoot.failRunning(reactContext.applicationContext, reason.take(60)))
  }

  @ReactMethod
  fun markAlive(promise: Promise) {
    promise.resolve(RLOtaBoot.markAlive(reactContext.applicationContext))
  }

  @ReactMethod
  fun bgTask(start: Boolean, promise: Promise) {
    promise.resolve(RLOtaBoot.bgTask(reactContext.applicationContext, start))
  }

  @ReactMethod
  fun checkOk(promise: Promise) {
    promise.resolve(RLOtaBoot.checkOk(reactContext.applicationContext))
  }

  @ReactMethod
  fun setRevokedKeys(doc: String, signature: String, promise: Promise) {
    promise.resolve(RLOtaBoot.setRevokedKeys(reactContext.applicationContext, doc, signature))
  }

  @ReactMethod
  fun revertToEmbedded(promise: Promise) {
    promise.resolve(RLOtaBoot.revertToEmbedded(reactContext.applicationContext))
  }

  @ReactMethod
  fun reload(promise: Promise) {
    promise.resolve(RLOtaBoot.reload(reactContext.applicationContext))
  }

  @ReactMethod
  fun clearRollbackNotice(promise: Promise) {
    promise.resolve(RLOtaBoot.clearRollbackNotice(reactContext.applicationContext))
  }
}
