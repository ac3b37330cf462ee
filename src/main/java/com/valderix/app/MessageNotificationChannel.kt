package com.valderix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Owns the "messages" notification channel so a new chat message sounds like one.
 *
 * Android channel behavior (importance, sound, vibration) is fixed at FIRST creation and can
 * never be altered afterward, so [ensure] no-ops when the channel already exists.
 */
object MessageNotificationChannel {

  const val CHANNEL_ID = "messages"

  private const val TAG = "MessageChannel"

  fun ensure(context: Context) {
    // Notification channels exist only from API 26; on older versions nothing is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    runCatching {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // A non-local return out of ensure: an existing channel keeps its first settings, which
      // cannot be changed.
      if (manager.getNotificationChannel(CHANNEL_ID) != null) return

      val soundUri =
          Uri.parse(
              "android.resource://${context.packageName}/raw/rl_message")
      val audio =
          AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
      val channel =
          NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
      channel.description = "New chat messages"
      channel.setSound(soundUri, audio)
      channel.enableVibration(true)
      // Off/on durations in milliseconds: no delay, then one 180 ms vibration.
      channel.vibrationPattern = longArrayOf(0, 180)
      channel.setShowBadge(true)
      // Any failure is only logged, so callers carry on without the channel.
      manager.createNotificationChannel(channel)
    }.onFailure { Log.w(TAG, "Could not create the messages channel", it) }
  }
}
