/*
 * Tests CallSupportModule through the same promise calls JS makes: ringing and its ringer-mode
 * gate, ringer mode names, the full-screen intent settings page with its fallback, showing over
 * the lock screen while a call notification is live, keyguard dismissal, the info map, greeting
 * clips, picker temp cleanup and the proximity wake lock. Each test starts a fresh activity in
 * normal ringer mode and registers media durations, so the media player shadow can prepare the
 * ringtone and the clips. Robolectric shadows play the system services, and idleFor advances the
 * looper clock to reach the module's timeouts.
 */
package com.valderix.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.Ringtone
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

class CallSupportTest : AppTest() {

    private companion object {
        const val CLIP_A = "https://example.test/a.mp3"
        const val CLIP_B = "https://example.test/b.mp3"
    }

    private lateinit var activity: MainActivity

    /**
     * Looked up again on each read, so after a host reload it gives the new context's module.
     */
    private val calls: CallSupportModule
        get() = module(CallSupportModule.NAME)!!

    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private val keyguard get() = app.getSystemService(KeyguardManager::class.java)!!
    private val power get() = app.getSystemService(PowerManager::class.java)!!

    @Before
    fun startApp() {
        activity = start()
        // Normal mode, so ringing is allowed unless a test changes it.
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // The device's default ringtone and the greeting clips, as the media player shadow plays them.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(3000, 0))
        for (url in listOf(CLIP_A, CLIP_B)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4200, 0))
        }
    }

    /**
     * Reads the module's private ringtone field, to check that a second start reuses the same
     * instance.
     */
    private fun ringtone(): Ringtone? =
        CallSupportModule::class.java.getDeclaredField("ringtone").apply { isAccessible = true }.get(calls) as Ringtone?

    private fun isRinging() = call { calls.isRinging(it) }.value

    @Test
    fun ringingStartsOnceStopsAndEndsAfterSixtySeconds() {
        assertEquals(true, call { calls.startRinging(it) }.value)
        assertEquals(true, isRinging())
        val first = ringtone()
        // A second start while ringing still resolves true but keeps the same Ringtone.
        assertEquals(true, call { calls.startRinging(it) }.value)
        assertSame(first, ringtone())
        assertEquals(true, call { calls.stopRinging(it) }.value)
        assertEquals(false, isRinging())

        // Silent and vibrate modes both refuse to ring.
        for (mode in listOf(AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE)) {
            audio.ringerMode = mode
            assertEquals(false, call { calls.startRinging(it) }.value)
            assertEquals(false, isRinging())
        }

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        call { calls.startRinging(it) }
        // Still ringing at 59 s and stopped by 61 s.
        idleFor(59)
        assertEquals(true, isRinging())
        idleFor(2)
        assertEquals(false, isRinging())
    }

    @Test
    fun ringerModeIsNamed() {
        val names = mapOf(
            AudioManager.RINGER_MODE_SILENT to "silent",
            AudioManager.RINGER_MODE_VIBRATE to "vibrate",
            AudioManager.RINGER_MODE_NORMAL to "normal",
        )
        for ((mode, name) in names) {
            audio.ringerMode = mode
            assertEquals(name, call { calls.getRingerMode(it) }.value)
        }
    }

    @Test
    fun fullScreenIntentSettingsOpenTheSpecificPageOrAppDetails() {
        // Compared with the system's own answer, whatever the sandbox SDK gives.
        assertEquals(
            app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent(),
            call { calls.canUseFullScreenIntent(it) }.value)

        assertEquals(true, call { calls.openFullScreenIntentSettings(it) }.value)
        // The first request opens the specific page for this package.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", started.action)
        assertEquals(Uri.parse("package:com.valderix.app"), started.data)

        // Where the specific page does not resolve, the app details page opens.
        shadowOf(app).checkActivities(true)
        // checkActivities makes starting an unresolved intent fail, and only this details intent
        // is given a resolver.
        val details = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.valderix.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        assertEquals(true, call { calls.openFullScreenIntentSettings(it) }.value)
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    private fun shown() = map(call { calls.getInfo(it) })["shownOverLockScreen"]

    @Test
    fun showOverLockScreenFollowsJsAndLiveCallNotifications() {
        call { calls.setShowOverLockScreen(true, it) }
        // One call sets showWhenLocked and turnScreenOn together, and clears them together.
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertEquals(true, shown())
        call { calls.setShowOverLockScreen(false, it) }
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
        assertEquals(false, shown())

        val nm = app.getSystemService(NotificationManager::class.java)!!
        // A notification on the call channel plus a new intent turns on showing over the lock
        // screen without any call from JS.
        nm.notify(7, Notification.Builder(app, CallNotificationChannels.CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming).build())
        controller.newIntent(Intent(app, MainActivity::class.java))
        idle()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        idleFor(30)
        assertEquals(true, shown())
        // After the cancel it is still shown 40 s later and no longer shown by 70 s, when both
        // flags are cleared.
        nm.cancel(7)
        idleFor(40)
        assertEquals(true, shown())
        idleFor(30)
        assertEquals(false, shown())
        assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    }

    @Test
    fun keyguardIsReportedAndDismissed() {
        // While unlocked, dismissal resolves true at once.
        assertEquals(false, call { calls.isDeviceLocked(it) }.value)
        assertEquals(true, call { calls.requestDismissKeyguard(it) }.value)

        shadowOf(keyguard).setKeyguardLocked(true)
        assertEquals(true, call { calls.isDeviceLocked(it) }.value)
        // While locked, the promise stays open until the keyguard unlocks and the looper runs.
        val dismissed = call { calls.requestDismissKeyguard(it) }
        assertFalse(dismissed.settled)
        shadowOf(keyguard).setKeyguardLocked(false)
        idle()
        assertEquals(true, dismissed.value)

        shadowOf(keyguard).setKeyguardLocked(true)
        // Once the activity is destroyed, a dismissal request while locked resolves false.
        controller.pause().stop().destroy()
        assertEquals(false, call { calls.requestDismissKeyguard(it) }.value)
    }

    @Test
    fun infoGivesChannelsIconsColourRingtoneAndSdk() {
        // The map must match exactly, so an added or missing key fails the test.
        assertEquals(
            mapOf(
                "callChannelId" to "calls_v2",
                "legacyCallChannelId" to "calls",
                "ongoingCallChannelId" to "call_ongoing_v1",
                "smallIcon" to "ic_stat_rentoline",
                "largeIcon" to "ic_call_large",
                "accentColor" to "#174180",
                "ringtoneUri" to Settings.System.DEFAULT_RINGTONE_URI.toString(),
                "sdkInt" to Build.VERSION.SDK_INT,
                "shownOverLockScreen" to false,
            ),
            map(call { calls.getInfo(it) }))
        // The icons that JS is told of are the app's own drawables.
        assertEquals(R.drawable.ic_stat_rentoline, app.resources.getIdentifier("ic_stat_rentoline", "drawable", app.packageName))
        assertEquals(R.drawable.ic_call_large, app.resources.getIdentifier("ic_call_large", "drawable", app.packageName))
    }

    @Test
    fun greetingPlaysHttpsOnlyAndANewerOneSupersedes() {
        // Resolves with the clip's registered duration.
        assertEquals(mapOf("durationMs" to 4200), map(call { calls.playGreeting(CLIP_A, it) }))
        // A plain-http URL is rejected with code greeting_url.
        assertEquals("greeting_url", call { calls.playGreeting("http://example.test/a.mp3", it) }.code)

        // The first greeting is started without idling, so the second one begins before the first
        // has finished; the first then resolves as skipped.
        val first = TestPromise()
        calls.playGreeting(CLIP_A, first)
        val second = call { calls.playGreeting(CLIP_B, it) }
        assertEquals(mapOf("skipped" to true), map(first))
        assertEquals(mapOf("durationMs" to 4200), map(second))
        assertEquals(true, call { calls.stopGreeting(it) }.value)
    }

    @Test
    fun pickerTempFilesGoOnlyFromDirectlyInTheCacheDir() {
        val cache = app.cacheDir
        // Only the two files directly in the cache directory are removed, one given by path and
        // one by file URI. A nested file, a different name and a file in filesDir all stay.
        val asPath = File(cache, "rn_image_picker_lib_temp_1.jpg").apply { writeText("x") }
        val asUri = File(cache, "rn_image_picker_lib_temp_2.jpg").apply { writeText("x") }
        val nested = File(cache, "sub/rn_image_picker_lib_temp_3.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val other = File(cache, "photo.jpg").apply { writeText("x") }
        val outside = File(app.filesDir, "rn_image_picker_lib_temp_4.jpg").apply { writeText("x") }

        calls.discardPickerTemp(asPath.path)
        calls.discardPickerTemp(Uri.fromFile(asUri).toString())
        for (file in listOf(nested, other, outside)) calls.discardPickerTemp(file.path)
        // An empty path is accepted and removes nothing.
        calls.discardPickerTemp("")

        assertFalse(asPath.exists() || asUri.exists())
        assertTrue(nested.exists() && other.exists() && outside.exists())
    }

    @Test
    fun proximityLockIsHeldWhereSupported() {
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
        // Where the proximity level is unsupported the call gives false.
        assertEquals(false, call { calls.setProximityScreenOff(true, it) }.value)

        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        assertEquals(true, call { calls.setProximityScreenOff(true, it) }.value)
        // The latest wake lock the shadow saw, which is the module's proximity lock.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals(true, call { calls.setProximityScreenOff(false, it) }.value)
        assertFalse(lock.isHeld)

        call { calls.setProximityScreenOff(true, it) }
        // Held at 4 h minus 1 s and released by 4 h plus 1 s.
        idleFor(4 * 60 * 60 - 1)
        assertTrue(lock.isHeld)
        idleFor(2)
        assertFalse(lock.isHeld)
    }

    @Test
    fun hostDestroyAndInvalidationStopRingingAndReleaseTheLock() {
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        call { calls.startRinging(it) }
        call { calls.setProximityScreenOff(true, it) }
        val greeting = TestPromise()
        calls.playGreeting(CLIP_A, greeting)
        // Destroying the activity skips the waiting greeting, stops ringing and releases the lock.
        controller.pause().stop().destroy()
        idle()
        assertEquals(mapOf("skipped" to true), map(greeting))
        assertEquals(false, isRinging())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Keeps the old instance; after the host reload, that instance has stopped ringing too.
        val module = calls
        call { module.startRinging(it) }
        host.reload("test")
        idle()
        assertEquals(false, call { module.isRinging(it) }.value)
        assertNull(module<CallSupportModule>("Unknown"))
    }
}
