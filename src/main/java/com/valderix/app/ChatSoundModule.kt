package com.valderix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Plays the in-app chat sounds from bundled raw resources (`rl_<name>`):
 *  · message
 *  · received
 *  · sent
 *
 * Uses a small [SoundPool]; sounds only play while the device ringer mode is normal.
 */
class ChatSoundModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "RLChatSound"
        private const val TAG = "RLChatSound"

        /** name → per-sound playback volume. */
        private val VOLUME = mapOf("sent" to 0.55f, "received" to 0.6f, "message" to 0.7f)
    }

    /**
     * Created lazily by ensurePool and released in invalidate.
     */
    private var pool: SoundPool? = null
    /**
     * Maps a sound name to its SoundPool id; each name is loaded at most once.
     */
    private val ids = HashMap<String, Int>()
    private val loaded = HashSet<Int>()
    // sample queued while decoding: soundId → volume (fire once load-complete status==0)
    private val waiting = HashMap<Int, Float>()

    override fun getName(): String = NAME

    /**
     * With two streams, a third overlapping sound makes SoundPool stop one of the playing ones.
     */
    private fun ensurePool(): SoundPool {
        pool?.let { return it }
        val p = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        p.setOnLoadCompleteListener { sp, sampleId, status ->
            if (status == 0) {
                loaded.add(sampleId)
                // waiting keeps only the last volume per sound, so several plays before loading
                // finishes produce one sound.
                waiting.remove(sampleId)?.let { vol -> sp.play(sampleId, vol, vol, 1, 0, 1f) }
            } else {
                waiting.remove(sampleId)
            }
        }
        pool = p
        return p
    }

    /**
     * Returns 0 when no rl_<name> raw resource exists.
     */
    private fun resId(name: String): Int =
        reactContext.resources.getIdentifier("rl_$name", "raw", reactContext.packageName)

    // ── Play a bundled chat sound (message / received / sent). Resolves whether a sound was
    // scheduled to play — false for an unknown name, a missing resource, or when the ringer
    // mode is not normal. ──────────────────────────────────────────────────────────────────────
    @ReactMethod
    fun play(name: String?, promise: Promise) {
        try {
            // A null name looks up "" and resolves false.
            val vol = VOLUME[name ?: ""] ?: run { promise.resolve(false); return }
            // Only play while the ringer mode is normal (not vibrate/silent).
            val am = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) { promise.resolve(false); return }
            val p = ensurePool()
            val id = ids[name ?: ""] ?: run {
                val rid = resId(name ?: "")
                if (rid == 0) { promise.resolve(false); return }
                // The load is asynchronous; the returned id is cached before the sample is ready.
                p.load(reactContext, rid, 1).also { ids[name ?: ""] = it }
            }
            // Resolves true even when the sound is only queued until its load completes.
            if (id in loaded) p.play(id, vol, vol, 1, 0, 1f) else waiting[id] = vol
            promise.resolve(true)
        } catch (e: Throwable) {
            // any failure must NOT crash or reject toward JS
            Log.w(TAG, "chat sound failed", e)
            promise.resolve(false)
        }
    }

    /** False only if the bundled "message" clip is missing. */
    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Only "message" is checked; the other clips are not.
        promise.resolve(resId("message") != 0)
    }

    override fun invalidate() {
        // Sound ids belong to the released pool, so all three maps are cleared with it.
        try { pool?.release() } catch (e: Throwable) { /* ignore */ }
        pool = null
        ids.clear()
        loaded.clear()
        waiting.clear()
        super.invalidate()
    }
}
