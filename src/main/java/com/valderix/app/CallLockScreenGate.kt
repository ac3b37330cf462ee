package com.valderix.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * Gates whether the activity may be shown over the lock screen, and releases
 * that right once no call is active.
 *
 * The gate is the OR of two signals:
 *
 *   - **Native**: a call notification is currently live. Each time one is seen,
 *     the window is held for [GRACE_MS] more.
 *   - **JS**: the flag set through [setFromJs].
 */
object CallLockScreenGate {

    private const val TAG = "CallLockScreenGate"

    /**
     * How often to re-poll active notifications while the window is held over
     * the lock screen only by the native signal.
     */
    private const val CHECK_INTERVAL_MS = 3_000L

    /** How long one sighting of a call notification keeps the window held. */
    private const val GRACE_MS = 60_000L

    /** Our call channel ids, including the legacy one. */
    private val CALL_CHANNELS = setOf(
        CallNotificationChannels.CALL_CHANNEL_ID,
        CallNotificationChannels.LEGACY_CALL_CHANNEL_ID,
        CallNotificationChannels.ONGOING_CHANNEL_ID,
    )

    private var jsWantsShown = false

    /** elapsedRealtime instant until which the native signal holds the window (grace). */
    private var nativeHoldUntil: Long = 0L

    // Most recent live activity, held weakly so the gate never keeps it alive.
    private var activityRef: WeakReference<Activity>? = null

    private val main = Handler(Looper.getMainLooper())

    private val periodicCheck = object : Runnable {
        override fun run() {
            // Once the activity is gone, polling stops here without rescheduling. It resumes only
            // when an activity is registered again.
            val a = activityRef?.get() ?: return
            if (hasActiveCallNotification(a)) {
                // Each sighting restarts the grace window from now. A call seen at 10 s holds the
                // window until 70 s.
                nativeHoldUntil = SystemClock.elapsedRealtime() + GRACE_MS
            }
            refresh(a)
            // No re-schedule: refresh() only ever re-arms us while the window is still held.
        }
    }

    /** Register the activity instance driving calls. */
    @JvmStatic
    fun onActivityLaunched(activity: Activity) {
        // This replaces any earlier activity, so only the latest one is updated.
        activityRef = WeakReference(activity)
        if (hasActiveCallNotification(activity)) {
            nativeHoldUntil = SystemClock.elapsedRealtime() + GRACE_MS
        }
        refresh(activity)
    }

    /** Sets the JS-side request; turning it off also drops the native hold. */
    @JvmStatic
    fun setFromJs(activity: Activity?, enabled: Boolean) {
        // Posting to the main looper means this can be called from any thread, and state changes
        // run on the same thread as periodicCheck.
        main.post {
            if (activity != null) activityRef = WeakReference(activity)
            jsWantsShown = enabled
            // Clearing the hold drops the window at once, even inside a grace window. refresh()
            // then stops polling.
            if (!enabled) nativeHoldUntil = 0L
            // With no live activity, the state is only stored. It takes effect when
            // onActivityLaunched() next calls refresh().
            activityRef?.get()?.let { refresh(it) }
        }
    }

    /** Whether the app is currently meant to hold the lock-screen surface. */
    @JvmStatic
    fun isShownOverLockScreen(): Boolean = jsWantsShown || SystemClock.elapsedRealtime() < nativeHoldUntil

    /** Whether a live notification is a call, by category or by one of our call channels. */
    @JvmStatic
    fun hasActiveCallNotification(context: Context): Boolean = try {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.activeNotifications.any { sbn ->
            val n = sbn.notification
            // Channels can only be read on API 26+.
            n.category == android.app.Notification.CATEGORY_CALL ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && n.channelId in CALL_CHANNELS)
        }
    } catch (t: Throwable) {
        // Any error counts as no active call.
        false
    }

    private fun refresh(activity: Activity) {
        // Cancelling first keeps at most one pending check, however often refresh() is called.
        main.removeCallbacks(periodicCheck)
        val shown = isShownOverLockScreen()
        apply(activity, shown)
        // Keep checking only while the window is held by the native signal alone.
        if (shown && !jsWantsShown) {
            // With no new sighting the hold lapses. For example, the last sighting at 0 s releases
            // the window at the first check after 60 s.
            main.postDelayed(periodicCheck, CHECK_INTERVAL_MS)
        }
    }

    private fun apply(activity: Activity, show: Boolean) {
        // Runs inline when already on the UI thread; otherwise it is queued.
        activity.runOnUiThread {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(show)
                    activity.setTurnScreenOn(show)
                } else {
                    val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    if (show) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
                }
            } catch (t: Throwable) {
                // The state is kept and nothing retries. The next refresh() applies it again.
                Log.w(TAG, "Could not update lock-screen flags", t)
            }
        }
    }
}
