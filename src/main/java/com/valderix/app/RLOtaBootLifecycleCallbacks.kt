/*
 * Counts resumed and started activities in shared counters on RLOtaBoot and reports foreground
 * changes to it. Every resume calls onForeground, even when another activity is already resumed.
 * When the resumed count reaches zero, it calls onLeaveForeground with false; when the started
 * count reaches zero, it calls it with true.
 */
package com.valderix.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class RLOtaBootLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        RLOtaBoot.resumedCount += 1
        RLOtaBoot.onForeground(activity.applicationContext)
    }

    override fun onActivityPaused(activity: Activity) {
        // Clamped at zero, so an unmatched pause cannot drive the count negative and delay the
        // next report of leaving.
        RLOtaBoot.resumedCount = (RLOtaBoot.resumedCount - 1).coerceAtLeast(0)
        // No activity is resumed anymore; the app may still be partly visible (not stopped).
        if (RLOtaBoot.resumedCount == 0) {
            RLOtaBoot.onLeaveForeground(activity.applicationContext, false)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        RLOtaBoot.startedCount += 1
    }

    override fun onActivityStopped(activity: Activity) {
        RLOtaBoot.startedCount = (RLOtaBoot.startedCount - 1).coerceAtLeast(0)
        if (RLOtaBoot.startedCount == 0) {
            RLOtaBoot.onLeaveForeground(activity.applicationContext, true)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
