/*
 * Base for Robolectric tests that boot MainApplication and MainActivity, take native modules from
 * the current React context of the app's host, and call their promise-based methods as JS would.
 * Before each test it resets process-wide objects (the cached OTA host, the lifecycle counters and
 * the lock-screen gate), because the sandbox keeps them between tests. call runs the main looper
 * after each method, so posted work settles before the promise is read.
 */
package com.valderix.app

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.runtime.ReactHostImpl
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Robolectric does from the manifest and plays the JS side: it takes modules
 * from the running React host by name and calls them with a [TestPromise].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Set by start; reading it before start throws, because it is lateinit.
     */
    protected lateinit var controller: ActivityController<MainActivity>

    protected val app: MainApplication
        get() = RuntimeEnvironment.getApplication() as MainApplication

    protected val host: ReactHostImpl
        get() = app.reactHost as ReactHostImpl

    /** Kotlin objects keep their state from one test to the next in Robolectric's sandbox. */
    @Before
    fun resetProcessState() {
        clearOtaHost()
        RLOtaBoot.resumedCount = 0
        RLOtaBoot.startedCount = 0
        CallLockScreenGate.setFromJs(null, false)
        idle()
    }

    /** Drops RLOtaReactHost's cached host, so the next get builds a new one. */
    protected fun clearOtaHost() =
        RLOtaReactHost::class.java.getDeclaredField("host").apply { isAccessible = true }.set(null, null)

    protected fun start(): MainActivity {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : NativeModule> module(name: String): T? =
        host.currentReactContext?.getNativeModule(name) as T?

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the main looper's clock forward, so delayed posts due within that time run.
     */
    protected fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Calls a @ReactMethod, lets the main looper run and returns what the promise got. */
    protected fun call(method: (Promise) -> Unit): TestPromise = TestPromise().also {
        method(it)
        idle()
    }

    protected fun map(result: TestPromise): Map<String, Any?> = (result.value as WritableMap).toHashMap()
}

/**
 * Keeps the last value or rejection code; the message and throwable are dropped. The fields are
 * volatile and settled is set last, so a test thread can poll a promise that a worker completes.
 */
class TestPromise : Promise {
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var settled = false

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String?) {
        this.code = code
        settled = true
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}
