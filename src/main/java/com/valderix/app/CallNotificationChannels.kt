/*
 * Creates the app's two call notification channels on API 26 and above, a high-importance ringing
 * channel and a silent ongoing-call channel, each only when a lookup by id finds none. Because
 * existing channels are skipped, settings changed here reach only fresh installs or users whose
 * channel was deleted. Any failure is logged and swallowed, so callers never see an exception.
 * CallLockScreenGate reads these ids to recognize live call notifications.
 */
package com.valderix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Creates the notification channels the app uses for call alerts.
 *
 * Channels are only created when missing; settings of an existing channel
 * are left untouched.
 */
object CallNotificationChannels {

    private const val TAG = "CallChannels"

    /**
     * Changing an id creates a new channel beside the old one rather than updating it.
     */
    const val CALL_CHANNEL_ID = "calls_v2"
    const val ONGOING_CHANNEL_ID = "call_ongoing_v1"

    // Older call channel id; no longer created here.
    const val LEGACY_CALL_CHANNEL_ID = "calls"

    private const val BRAND_COLOR = 0xFF174180.toInt()

    fun ensure(context: Context) {
        // Notification channels exist only from API 26, so older versions return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // --- Incoming / ringing call ---
            if (nm.getNotificationChannel(CALL_CHANNEL_ID) == null) {
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val ch = NotificationChannel(
                    CALL_CHANNEL_ID,
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Rings when a customer or a company calls you"
                    setSound(Settings.System.DEFAULT_RINGTONE_URI, attributes)
                    enableVibration(true)
                    // The first value is the delay before starting, then on and off alternate:
                    // vibrate 1000 ms, pause 800, vibrate 1000, pause 800.
                    vibrationPattern = longArrayOf(0, 1000, 800, 1000, 800)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setBypassDnd(true)
                    enableLights(true)
                    lightColor = BRAND_COLOR
                    setShowBadge(true)
                }
                nm.createNotificationChannel(ch)
            }

            // --- Ongoing active call ---
            if (nm.getNotificationChannel(ONGOING_CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    ONGOING_CHANNEL_ID,
                    "Ongoing call",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Shown while a call is connected"
                    // A null sound makes this channel silent.
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Could not create call notification channels", t)
        }
    }
}
