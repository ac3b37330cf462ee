/*
 * Starts the app's activity under Robolectric with a call notification already posted, then checks
 * what start-up leaves behind: lock-screen display, LiveKit's audio type, the notification
 * channels, the loaded bundle and the native modules found by name. The notification is posted
 * before start() so that it is live when the activity comes up. The last steps clear the OTA host,
 * get it again with the activity, and check which context its React context wraps.
 */
package com.valderix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ContextWrapper
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.NativeModule
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun appStartsWithChannelsBundleAndModules() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // With a call notification live, the activity that registers with the lock-screen gate
        // is shown over the lock screen.
        nm.notify(1, Notification.Builder(app, "calls_v2").setSmallIcon(android.R.drawable.sym_call_incoming).build())
        val activity = start()
        assertTrue(shadowOf(activity).showWhenLocked)
        // audioType stays null until setup runs, so this fails if start-up never called setup or
        // passed another type.
        assertTrue(LiveKitReactNative.audioType is AudioType.CommunicationAudioType)

        val calls = nm.getNotificationChannel("calls_v2")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.importance)
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, calls.sound)
        val ongoing = nm.getNotificationChannel("call_ongoing_v1")
        assertEquals(NotificationManager.IMPORTANCE_LOW, ongoing.importance)
        assertNull(ongoing.sound)
        val messages = nm.getNotificationChannel("messages")
        assertEquals(Uri.parse("android.resource://com.valderix.app/raw/rl_message"), messages.sound)
        // Ties the name in the URI above to a resource actually packaged under R.raw.
        assertEquals(R.raw.rl_message, app.resources.getIdentifier("rl_message", "raw", app.packageName))

        // With the asset loader, loadedScript is the URL handed to loadScriptFromAssets and
        // sourceUrl the one loadScript returns, so both are the same asset URL.
        assertEquals("assets://index.android.bundle", host.loadedScript)
        assertEquals("assets://index.android.bundle", host.sourceUrl)

        for (name in listOf("CallSupport", "RLChatSound", "RLOta")) {
            // The safe call turns a missing module into null, which fails the equality instead of
            // throwing.
            assertEquals(name, module<NativeModule>(name)?.name)
        }
        assertNull(module<NativeModule>("Unknown"))

        // A host first asked for with an activity keeps the application context, not the activity.
        clearOtaHost()
        val fromActivity = RLOtaReactHost.get(activity, emptyList())
        fromActivity.start()
        // The React context is a ContextWrapper, and assertSame checks that its base is the
        // application object itself, not just an equal one.
        assertSame(app, (fromActivity.currentReactContext as ContextWrapper).baseContext)
    }
}
