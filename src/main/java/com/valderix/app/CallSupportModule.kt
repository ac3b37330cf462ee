package com.valderix.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JS bridge for incoming calls: plays the system default ringtone (only while the ringer mode
 * is normal), exposes full-screen-intent and lock-screen helpers, plays a greeting clip and
 * holds a proximity wake lock during a call.
 */
class CallSupportModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener {

    /**
     * JS reaches this module under NAME, so renaming it breaks every JS call site.
     */
    companion object {
        const val NAME = "CallSupport"
        private const val TAG = "CallSupport"
        // Absolute ceiling so a ringtone can never loop forever.
        private const val RING_SAFETY_STOP_MS = 60_000L
        // Legacy-only loop interval (API < 28).
        private const val LEGACY_LOOP_CHECK_MS = 1_000L
    }

    /**
     * All ringtone, greeting and proximity state is touched only from tasks posted here, so bridge
     * calls never race on these fields.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var greeting: MediaPlayer? = null
    // Bumped on every play/stop so a late onPrepared of an older greeting is discarded.
    private var greetingGeneration = 0
    // The promise of the greeting still preparing: release() drops the old player's listeners, so
    // a newer play or stop resolves it as skipped.
    private var preparingGreeting: Promise? = null
    private var proximityLock: PowerManager.WakeLock? = null

    // Fallback for API < 28, which has no Ringtone looping: re-`play()`s the ringtone if it
    // stopped, until ringing is stopped. API 28+ uses the framework looping instead.
    private val legacyLoop = object : Runnable {
        override fun run() {
            val r = ringtone ?: return // stopped → chain dies
            try { if (!r.isPlaying) r.play() } catch (e: Throwable) { /* ignore */ }
            // Re-posts itself, keeping one check per second alive until stopRingingInternal
            // removes it or clears ringtone.
            main.postDelayed(this, LEGACY_LOOP_CHECK_MS)
        }
    }

    /**
     * Posted by rearmSafetyStop; removed on every explicit stop.
     */
    private val safetyStop = Runnable { stopRingingInternal() }

    /**
     * Registration lets onHostDestroy release audio and the wake lock; invalidate removes it
     * again.
     */
    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String = NAME

    /**
     * Start playing the default incoming-call ringtone. Resolves `true` once playback
     * started (or is already running), `false` when the ringer mode is not normal, no
     * ringtone is available, or playback failed. Idempotent while already ringing.
     */
    @ReactMethod
    fun startRinging(promise: Promise) {
        // Runs on the main looper; the promise resolves only after the start attempt has finished
        // or thrown.
        main.post {
            val started = try {
                startRingingInternal()
            } catch (e: Throwable) {
                Log.w(TAG, "startRinging failed", e)
                false
            }
            promise.resolve(started)
        }
    }

    /** Stop the ringtone + cancel the safety timer. Safe to call when not ringing. */
    @ReactMethod
    fun stopRinging(promise: Promise) {
        main.post {
            stopRingingInternal()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun isRinging(promise: Promise) {
        // Read on the main looper, so start or stop calls posted earlier are already reflected.
        main.post { promise.resolve(ringtone != null) }
    }

    /** Device ringer mode: "silent" | "vibrate" | "normal". Cheap, queryable anytime. */
    @ReactMethod
    fun getRingerMode(promise: Promise) {
        try {
            val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Any mode other than silent or vibrate is reported as "normal".
            val mode = when (am.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            }
            promise.resolve(mode)
        } catch (e: Throwable) {
            // A failed query reports "normal", which does not block ringing on the JS side.
            promise.resolve("normal")
        }
    }

    private fun startRingingInternal(): Boolean {
        // A repeat call does not restart playback. It only re-arms the cap, so the 60 s window
        // counts from the latest call.
        if (ringtone != null) {
            rearmSafetyStop()
            return true
        }
        val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate and silent modes get no sound, and the call resolves false.
        if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false

        // Settings ringtone where available, otherwise the default ringtone.
        val uri = Settings.System.DEFAULT_RINGTONE_URI
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: return false
        // The application context is used so the Ringtone holds no Activity.
        val r = RingtoneManager.getRingtone(reactContext.applicationContext, uri) ?: return false
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Gapless framework loop for as long as the safety stop allows.
            r.isLooping = true
        }
        // API <28 has no Ringtone.setLooping(), so loop manually (below). The safety stop
        // caps it identically on all versions.
        r.play()
        // Assigned only after play() returned. If play() throws, ringtone stays null and
        // startRinging resolves false.
        ringtone = r
        // Posted only after ringtone is set, because legacyLoop stops as soon as it reads null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            main.postDelayed(legacyLoop, LEGACY_LOOP_CHECK_MS)
        }
        rearmSafetyStop()
        return true
    }

    /**
     * Removing first leaves at most one pending stop. Calls at 0 s and 40 s stop ringing at 100 s.
     */
    private fun rearmSafetyStop() {
        main.removeCallbacks(safetyStop)
        main.postDelayed(safetyStop, RING_SAFETY_STOP_MS)
    }

    /**
     * Callbacks are removed before ringtone is cleared; a loop tick already running still stops at
     * its null check.
     */
    private fun stopRingingInternal() {
        main.removeCallbacks(legacyLoop)
        main.removeCallbacks(safetyStop)
        try {
            ringtone?.stop()
        } catch (e: Throwable) {
            // ignore — stopping a player that never started is fine
        }
        ringtone = null
    }

    /** Whether full-screen intents are allowed; always `true` below API 34 or on failure. */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                promise.resolve(nm.canUseFullScreenIntent())
                return
            }
            promise.resolve(true)
        } catch (e: Throwable) {
            // A failed query is reported as allowed.
            promise.resolve(true)
        }
    }

    /** Opens the full-screen-intent settings (API 34+), falling back to the app details page. */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        val uri = Uri.parse("package:" + reactContext.packageName)
        // Order matters: the first intent that starts wins, so the specific settings page is tried
        // before the app details page.
        val intents = ArrayList<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intents.add(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", uri))
        }
        intents.add(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
        val activity = reactContext.currentActivity
        for (intent in intents) {
            try {
                if (activity != null) {
                    activity.startActivity(intent)
                } else {
                    // Starting from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    reactContext.startActivity(intent)
                }
                promise.resolve(true)
                return
            } catch (e: Throwable) {
                // try the next intent
            }
        }
        // Neither settings page could be opened.
        promise.resolve(false)
    }

    @ReactMethod
    fun setShowOverLockScreen(enabled: Boolean, promise: Promise) {
        // currentActivity may be null here and is passed on unchanged.
        CallLockScreenGate.setFromJs(reactContext.currentActivity, enabled)
        promise.resolve(true)
    }

    @ReactMethod
    fun isDeviceLocked(promise: Promise) {
        try {
            val km = reactContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            promise.resolve(km.isKeyguardLocked)
        } catch (e: Throwable) {
            // A failed query is reported as unlocked.
            promise.resolve(false)
        }
    }

    /** Asks the system to dismiss the keyguard; resolves once with the outcome. */
    @ReactMethod
    fun requestDismissKeyguard(promise: Promise) {
        val km = reactContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Already unlocked counts as success without asking the system.
        if (!km.isKeyguardLocked) {
            promise.resolve(true)
            return
        }
        val activity = reactContext.currentActivity
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A React promise may settle only once; the flag keeps a callback and the catch from
            // both resolving it.
            val settled = AtomicBoolean(false)
            fun settle(ok: Boolean) {
                if (settled.compareAndSet(false, true)) promise.resolve(ok)
            }
            // The request is made on the Activity's UI thread.
            activity.runOnUiThread {
                try {
                    km.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissSucceeded() {
                            settle(true)
                        }

                        override fun onDismissCancelled() {
                            settle(false)
                        }

                        override fun onDismissError() {
                            settle(false)
                        }
                    })
                } catch (e: Throwable) {
                    settle(false)
                }
            }
            return
        }
        // No foreground Activity, or API below 26, resolves false.
        promise.resolve(false)
    }

    @ReactMethod
    fun getInfo(promise: Promise) {
        val info = Arguments.createMap()
        // Fixed values handed to JS; changing any string here changes what JS receives.
        info.putString("callChannelId", CallNotificationChannels.CALL_CHANNEL_ID)
        info.putString("legacyCallChannelId", CallNotificationChannels.LEGACY_CALL_CHANNEL_ID)
        info.putString("ongoingCallChannelId", CallNotificationChannels.ONGOING_CHANNEL_ID)
        info.putString("smallIcon", "ic_stat_rentoline")
        info.putString("largeIcon", "ic_call_large")
        info.putString("accentColor", "#174180")
        info.putString("ringtoneUri", Settings.System.DEFAULT_RINGTONE_URI.toString())
        info.putInt("sdkInt", Build.VERSION.SDK_INT)
        info.putBoolean("shownOverLockScreen", CallLockScreenGate.isShownOverLockScreen())
        promise.resolve(info)
    }

    /** Streams a greeting clip (https only); resolves with its duration once it starts. */
    @ReactMethod
    fun playGreeting(url: String, promise: Promise) {
        main.post {
            // Only one greeting exists at a time; the previous one is stopped and released first.
            stopGreetingInternal()
            // Bumped before the URL check, so even a rejected call supersedes a greeting still
            // preparing.
            val generation = ++greetingGeneration
            if (!url.startsWith("https://")) {
                promise.reject("greeting_url", "bad_url")
                return@post
            }
            try {
                val player = MediaPlayer()
                // Stored before preparing so a later stop or play can release it mid-preparation.
                greeting = player
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                player.setDataSource(url)
                // Resolves with skipped=true instead of rejecting when a newer play or stop took
                // over.
                player.setOnPreparedListener { mp ->
                    if (generation != greetingGeneration) {
                        // superseded by a newer play/stop call
                        try { mp.release() } catch (e: Throwable) { /* ignore */ }
                        val result = Arguments.createMap()
                        result.putBoolean("skipped", true)
                        promise.resolve(result)
                        return@setOnPreparedListener
                    }
                    preparingGreeting = null
                    try {
                        mp.start()
                        val result = Arguments.createMap()
                        result.putInt("durationMs", mp.duration)
                        promise.resolve(result)
                    } catch (e: Throwable) {
                        promise.reject("greeting_play", e.message ?: "play_failed")
                    }
                }
                // Returning true marks the error handled, so the completion listener is not also
                // invoked.
                player.setOnErrorListener { mp, what, extra ->
                    Log.w(TAG, "greeting error $what/$extra")
                    // The field is cleared only if it still points at this player, so a newer
                    // greeting is kept.
                    if (greeting === mp) greeting = null
                    if (preparingGreeting === promise) preparingGreeting = null
                    try { mp.release() } catch (e: Throwable) { /* ignore */ }
                    // The error can arrive after onPrepared already resolved this promise.
                    try { promise.reject("greeting_error", "media_error_$what") } catch (e: Throwable) { /* ignore */ }
                    true
                }
                player.setOnCompletionListener { mp ->
                    if (greeting === mp) greeting = null
                    try { mp.release() } catch (e: Throwable) { /* ignore */ }
                }
                player.prepareAsync()
                preparingGreeting = promise
            } catch (e: Throwable) {
                // Releases a player that was created before setup threw.
                stopGreetingInternal()
                promise.reject("greeting_setup", e.message ?: "setup_failed")
            }
        }
    }

    @ReactMethod
    fun stopGreeting(promise: Promise) {
        main.post {
            // Invalidates any greeting still preparing before releasing the current one.
            greetingGeneration++
            stopGreetingInternal()
            promise.resolve(true)
        }
    }

    private fun stopGreetingInternal() {
        preparingGreeting?.resolve(Arguments.createMap().apply { putBoolean("skipped", true) })
        preparingGreeting = null
        val player = greeting ?: return
        // Cleared before release so the identity checks in the listeners no longer match this
        // player.
        greeting = null
        try { if (player.isPlaying) player.stop() } catch (e: Throwable) { /* ignore */ }
        try { player.release() } catch (e: Throwable) { /* ignore */ }
    }

    /** Deletes an image-picker temp file, but only if it lies directly in the app cache dir. */
    @ReactMethod
    fun discardPickerTemp(uri: String?) {
        // There is no promise; every rejection and failure is silent.
        if (uri.isNullOrEmpty()) return
        try {
            val path = if (uri.startsWith("file://")) Uri.parse(uri).path else uri
            if (path.isNullOrEmpty()) return
            // Canonical paths resolve ".." and symlinks, so cache/../x fails the parent check
            // below.
            val file = File(path).canonicalFile
            val cacheDir = reactContext.cacheDir.canonicalFile
            // Only a file directly in cacheDir (not a subfolder) with the picker's temp prefix is
            // deleted.
            if (file.parentFile == cacheDir && file.name.startsWith("rn_image_picker_lib_temp_")) {
                file.delete()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /** Turns the screen off near the ear during a call (proximity wake lock, max 4 h). */
    @ReactMethod
    fun setProximityScreenOff(enabled: Boolean, promise: Promise) {
        main.post {
            if (!enabled) {
                releaseProximityInternal()
                promise.resolve(true)
                return@post
            }
            try {
                val existing = proximityLock
                // Already held: no re-acquire, and the timeout is not extended.
                if (existing != null && existing.isHeld) {
                    promise.resolve(true)
                    return@post
                }
                val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    // An existing but released lock object is reused rather than recreated.
                    val lock = existing
                        ?: pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "example:call-proximity")
                    // Not reference counted, so one release frees it no matter how often it was
                    // acquired.
                    lock.setReferenceCounted(false)
                    proximityLock = lock
                    // Timeout 4 × 60 × 60 × 1000 = 14,400,000 ms, so the lock expires after 4 h
                    // even without a release.
                    lock.acquire(4 * 60 * 60 * 1000L)
                    promise.resolve(true)
                    return@post
                }
                promise.resolve(false)
            } catch (e: Throwable) {
                Log.w(TAG, "proximity lock failed", e)
                promise.resolve(false)
            }
        }
    }

    private fun releaseProximityInternal() {
        // The lock object is kept after release so it can be reused.
        val lock = proximityLock ?: return
        try {
            // With this flag the screen stays off until nothing is near the sensor.
            if (lock.isHeld) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        } catch (e: Throwable) {
            // ignore
        }
    }

    override fun onHostPause() {}

    override fun onHostResume() {}

    override fun onHostDestroy() {
        // Cleanup is posted so it runs on the same looper as every other state change.
        main.post {
            stopRingingInternal()
            stopGreetingInternal()
            releaseProximityInternal()
        }
    }

    override fun invalidate() {
        main.post {
            stopRingingInternal()
            stopGreetingInternal()
            releaseProximityInternal()
        }
        // The listener is removed right away, while the cleanup posted above runs later.
        reactContext.removeLifecycleEventListener(this)
        super.invalidate()
    }
}
