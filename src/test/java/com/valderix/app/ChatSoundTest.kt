/*
 * Checks ChatSoundModule's SoundPool use: an unknown name gives false, and a known name gives true
 * at once but plays only after the pool reports it loaded, at volume 0.55. In silent ringer mode
 * nothing plays.
 */
package com.valderix.app

import android.media.AudioManager
import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatSoundTest : AppTest() {

    @Test
    fun bundledSoundsPlayOnceLoadedInRingerModeNormal() {
        start()
        val sounds: ChatSoundModule = module(ChatSoundModule.NAME)!!
        assertEquals(true, call { sounds.isAvailable(it) }.value)
        assertEquals(false, call { sounds.play("nope", it) }.value)

        assertEquals(true, call { sounds.play("sent", it) }.value)
        // Reads the module's private pool field, so the SoundPool shadow can be driven.
        val pool = ChatSoundModule::class.java.getDeclaredField("pool")
            .apply { isAccessible = true }.get(sounds) as SoundPool
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.rl_sent))
        // Reporting the load runs the playback that was waiting for it.
        shadowOf(pool).notifyResourceLoaded(R.raw.rl_sent, true)
        assertEquals(0.55f, shadowOf(pool).getResourcePlaybacks(R.raw.rl_sent).single().leftVolume)

        assertEquals(true, call { sounds.play("sent", it) }.value)
        // Once loaded, a play goes straight through, making two playbacks.
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.rl_sent).size)

        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals(false, call { sounds.play("message", it) }.value)
        assertTrue(shadowOf(pool).getResourcePlaybacks(R.raw.rl_message).isEmpty())
    }
}
