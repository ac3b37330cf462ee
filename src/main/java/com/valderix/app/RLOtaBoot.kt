/*
 * Manages the JS bundle that React Native loads, as a series of SharedPreferences writes that each
 * go through commit, so every step is on disk before the next one reads it. download verifies the
 * manifest's signature, then streams the bundle through a SHA-256 digest into a temporary file,
 * renames it into place and records its id as pending. install, at process start, first settles
 * the previous launch's trial and then promotes the pending id; reload promotes before it restarts
 * the React host, and bundleFile gives the host the active file. markAlive, confirm and
 * failRunning then decide whether the trial bundle stays or rollBack returns to the confirmed id.
 */
package com.valderix.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.facebook.react.ReactApplication
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Over-the-air JS bundle updates.
 *
 * A signed manifest names a bundle (`id`, `sha256`, `kid`); [download] checks it and installs the
 * bundle as pending. A pending bundle becomes the active one at the next load (start or [reload]),
 * on trial: each launch must [markAlive], and [confirm] keeps it for good. A bundle on trial that
 * fails ([failRunning], or a launch that never marked alive) is rolled back to the last confirmed
 * bundle, or to the one embedded in the APK.
 *
 * State lives in the SharedPreferences [PREFS] and the bundles under `files/rl_ota/<id>/`.
 */
object RLOtaBoot {

    private const val TAG = "RLOtaBoot"
    private const val PREFS = "rl_ota"
    private const val DIR = "rl_ota"
    private const val BUNDLE = "index.android.bundle"

    /**
     * The active, pending and confirmed keys hold bundle ids, which are also the directory names
     * under root; confirm keeps exactly the directories these three name.
     */
    private const val KEY_ACTIVE = "active"
    private const val KEY_PENDING = "pending"
    private const val KEY_CONFIRMED = "confirmed"
    private const val KEY_TRIAL = "trial"
    // Whether the bundle on trial reached a live state in the current launch.
    private const val KEY_ALIVE = "alive"
    /**
     * Holds a JSON object of the failed id and the reason, written by rollBack; state reads it
     * until clearRollbackNotice removes it.
     */
    private const val KEY_ROLLBACK = "rollback"
    /**
     * A string set of revoked key ids. setRevokedKeys only adds to it, and no method here removes
     * it, revertToEmbedded included.
     */
    private const val KEY_REVOKED = "revoked"
    /**
     * Wall-clock milliseconds of the last checkOk call that returned true.
     */
    private const val KEY_LAST_CHECK = "lastCheck"

    /** How long a true answer of [checkOk] holds off the next one. */
    private const val CHECK_INTERVAL_MS = 15 * 60 * 1000L

    /** How long the app must stay out of sight before a pending bundle is applied. */
    private const val APPLY_DELAY_MS = 2_000L

    /**
     * Trusted publisher keys: key id to the base64 of its 32-byte Ed25519 public key. `dev1` is
     * the development key; a release build puts the publisher's key here.
     */
    private val TRUSTED_KEYS = mapOf(
        "dev1" to "v3SXTFcyaM0Y1UNlMFjKh02hM4LrNQEueXTr45p86PQ=",
    )

    /**
     * Ids become directory names, so only letters, digits, underscore and hyphen are allowed.
     * matches needs the whole string to fit, so an id such as ../x is refused before anything
     * touches the disk.
     */
    private val ID_PATTERN = Regex("[A-Za-z0-9_-]+")

    /**
     * code is a short tag such as E_MANIFEST, E_KEY, E_SIGNATURE or E_HASH, carried beside the
     * readable message.
     */
    class OtaException(val code: String, message: String) : Exception(message)

    /** Kept by [RLOtaBootLifecycleCallbacks]. */
    var resumedCount = 0
    var startedCount = 0

    /** False in debug builds: no bundle is downloaded, promoted or loaded then. */
    @Volatile
    var enabled = false
        private set

    /**
     * Count of running JS background tasks. While it is above zero, onLeaveForeground schedules
     * nothing and an apply that was already posted skips its reload. Only bgTask writes it, under
     * its lock.
     */
    @Volatile
    private var bgTasks = 0

    /**
     * Delayed applies run on the main looper, so the reload they trigger runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Token of the delayed apply posted when the app leaves the foreground.
    private val applyToken = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun root(context: Context) = File(context.filesDir, DIR)

    /**
     * Gives files/rl_ota/<id>/index.android.bundle. confirm and rollBack delete the whole <id>
     * directory.
     */
    private fun bundleOf(context: Context, id: String) = File(File(root(context), id), BUNDLE)

    /** Called once from Application.onCreate, before React Native loads. */
    fun install(app: Application) {
        // In Kotlin, infix and binds tighter than ==, so this tests (flags and FLAG_DEBUGGABLE) ==
        // 0. Any debuggable build gets enabled = false.
        enabled = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
        // Registered before the early return, so the lifecycle counts run in debug builds too.
        app.registerActivityLifecycleCallbacks(RLOtaBootLifecycleCallbacks())
        if (!enabled) return
        val p = prefs(app)
        // The launch before ran the bundle on trial and never marked it alive.
        if (p.getBoolean(KEY_TRIAL, false) && !p.getBoolean(KEY_ALIVE, false)) {
            // This must come before promotePending. promotePending sets trial to true and alive to
            // false, so if it ran first, this check would roll back the bundle that had only just
            // been promoted.
            rollBack(app, "crash")
        }
        promotePending(app)
        // A bundle on trial must mark alive again in this launch.
        p.edit().putBoolean(KEY_ALIVE, false).commit()
    }

    /**
     * Moves the pending id to active and starts its trial with alive false, all in one commit; it
     * does nothing when no id is pending. The confirmed id is left as it is, so rollBack can still
     * return to it.
     */
    private fun promotePending(context: Context) {
        val p = prefs(context)
        val id = p.getString(KEY_PENDING, null) ?: return
        p.edit().putString(KEY_ACTIVE, id).remove(KEY_PENDING)
            .putBoolean(KEY_TRIAL, true).putBoolean(KEY_ALIVE, false).commit()
    }

    /** The active bundle's file, or null for the bundle embedded in the APK. */
    fun bundleFile(context: Context): String? {
        // Null when disabled, when there is no active id, or when that id's file is missing; the
        // host then uses the embedded bundle in every one of these cases.
        if (!enabled) return null
        val id = prefs(context).getString(KEY_ACTIVE, null) ?: return null
        return bundleOf(context, id).takeIf { it.isFile }?.absolutePath
    }

    /** Checks the signed manifest, fetches the bundle, checks its hash and installs it as pending. */
    fun download(context: Context, manifest: String, signature: String, url: String): String {
        val json = try {
            JSONObject(manifest)
        } catch (e: Exception) {
            throw OtaException("E_MANIFEST", "The manifest is not JSON")
        }
        // optString gives "" for a missing key, so an empty id fails ID_PATTERN, and an empty
        // sha256 or kid fails isEmpty.
        val id = json.optString("id")
        val sha256 = json.optString("sha256")
        val kid = json.optString("kid")
        if (!ID_PATTERN.matches(id) || sha256.isEmpty() || kid.isEmpty()) {
            throw OtaException("E_MANIFEST", "The manifest lacks a valid id, sha256 or kid")
        }
        // The signature is checked before any directory is made, so a refused manifest leaves
        // nothing on disk.
        verify(context, manifest, signature, kid)

        val dir = File(root(context), id)
        dir.mkdirs()
        // Bytes go to a .tmp name first. bundleFile looks only for BUNDLE, so a half-written or
        // unchecked file is never loaded.
        val tmp = File(dir, "$BUNDLE.tmp")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The digest is updated as copyTo reads, so the hash covers exactly the bytes written,
            // with no second pass over the file.
            DigestInputStream(URL(url).openStream(), digest).use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            // Lowercase hex of the 32-byte digest, 64 characters. The comparison ignores case, so
            // an upper-case hash in the manifest also matches.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256, ignoreCase = true)) {
                throw OtaException("E_HASH", "The bundle's SHA-256 does not match the manifest")
            }
            if (!tmp.renameTo(File(dir, BUNDLE))) throw IOException("Could not install the bundle")
        } catch (t: Throwable) {
            tmp.delete()
            // Only goes when empty, so an installed bundle of the same id stays.
            dir.delete()
            throw t
        }
        // pending is set only after the rename succeeded. A later download overwrites it, so only
        // the newest pending id gets promoted.
        prefs(context).edit().putString(KEY_PENDING, id).commit()
        return id
    }

    /** Throws unless [signature] is a trusted, unrevoked key's Ed25519 signature of [text]. */
    private fun verify(context: Context, text: String, signature: String, kid: String) {
        val key = TRUSTED_KEYS[kid]
        // An unknown kid and a revoked kid give the same E_KEY refusal.
        if (key == null || kid in revoked(context)) {
            throw OtaException("E_KEY", "Key $kid is unknown or revoked")
        }
        val sig = try {
            // Text that is not valid base64, such as "%%", makes decode throw
            // IllegalArgumentException, which becomes E_SIGNATURE.
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw OtaException("E_SIGNATURE", "The signature is not base64")
        }
        // The check runs over the UTF-8 bytes of the text exactly as received, so the signer must
        // sign the same characters that arrive here.
        if (!RLOtaEd25519.verify(sig, text.toByteArray(Charsets.UTF_8), Base64.decode(key, Base64.DEFAULT))) {
            throw OtaException("E_SIGNATURE", "The signature does not verify")
        }
    }

    /**
     * getStringSet gives null when nothing is stored; orEmpty turns that into an empty set.
     */
    private fun revoked(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_REVOKED, null).orEmpty()

    /** Promotes a pending bundle and reloads the React host, which then loads the active bundle. */
    fun reload(context: Context): Boolean {
        // Promotion comes before the host reload, so the reload picks up the newly active id.
        // Disabled builds skip promotion but still reload.
        if (enabled) promotePending(context)
        return try {
            // Gives false when the application has no React host. A failing cast or reload is
            // logged and also gives false.
            val host = (context.applicationContext as ReactApplication).reactHost ?: return false
            host.reload("ota")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Reload failed", t)
            false
        }
    }

    /** Once the app is out of sight ([stopped]), a pending bundle is applied after a short delay. */
    fun onLeaveForeground(context: Context, stopped: Boolean) {
        // Nothing is scheduled while the app is only paused, while disabled, while JS background
        // tasks run, or when nothing is pending.
        if (!stopped || !enabled || bgTasks > 0) return
        if (prefs(context).getString(KEY_PENDING, null) == null) return
        val app = context.applicationContext
        // Removing the earlier post first keeps at most one apply waiting. It fires APPLY_DELAY_MS
        // (2,000 ms) after the stop unless onForeground cancels it, and it checks bgTasks again
        // because a task may have started during the delay.
        main.removeCallbacksAndMessages(applyToken)
        main.postAtTime({ if (bgTasks == 0) reload(app) }, applyToken, SystemClock.uptimeMillis() + APPLY_DELAY_MS)
    }

    /** The app came back before the delayed apply ran. */
    fun onForeground(context: Context) {
        main.removeCallbacksAndMessages(applyToken)
    }

    /** Counts the JS side's running background tasks; returns how many run. */
    @Synchronized
    fun bgTask(context: Context, start: Boolean): Int {
        // Unmatched ends floor at zero: from 0, an end returns 0, not -1.
        bgTasks = if (start) bgTasks + 1 else (bgTasks - 1).coerceAtLeast(0)
        return bgTasks
    }

    /**
     * Writes alive only while a trial runs and returns commit's result; with no trial it writes
     * nothing and returns false. install clears alive at each start, so every launch of a trial
     * bundle must call this, or the next install rolls it back.
     */
    fun markAlive(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean(KEY_TRIAL, false)) return false
        return p.edit().putBoolean(KEY_ALIVE, true).commit()
    }

    /** Keeps the bundle on trial for good and deletes the bundles that nothing refers to. */
    fun confirm(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean(KEY_TRIAL, false)) return false
        // The active id becomes the confirmed one, which is the target of later rollbacks.
        p.edit().putString(KEY_CONFIRMED, p.getString(KEY_ACTIVE, null))
            .putBoolean(KEY_TRIAL, false).remove(KEY_ALIVE).commit()
        // Directories whose names are not among these ids are deleted; a null entry matches no
        // name. Example: active b2, now also confirmed, with b3 pending: b2 and b3 stay and an old
        // b1 directory is deleted.
        val kept = listOf(KEY_ACTIVE, KEY_PENDING, KEY_CONFIRMED).map { p.getString(it, null) }
        root(context).listFiles()?.filter { it.name !in kept }?.forEach { it.deleteRecursively() }
        return true
    }

    /** The bundle on trial failed early; the next load rolls back. */
    fun failRunning(context: Context, reason: String): Boolean {
        // Refused (false) when no trial runs, so a second call after a rollback does nothing.
        if (!prefs(context).getBoolean(KEY_TRIAL, false)) return false
        rollBack(context, reason)
        return true
    }

    /** Back to the last confirmed bundle (or the embedded one), leaving a rollback notice. */
    private fun rollBack(context: Context, reason: String) {
        val p = prefs(context)
        val failed = p.getString(KEY_ACTIVE, null)
        val confirmed = p.getString(KEY_CONFIRMED, null)
        val notice = JSONObject().put("id", failed).put("reason", reason)
        // If confirmed is null, writing it as active removes the key, and bundleFile then returns
        // null, which means the embedded bundle.
        p.edit().putString(KEY_ACTIVE, confirmed).putBoolean(KEY_TRIAL, false).remove(KEY_ALIVE)
            .putString(KEY_ROLLBACK, notice.toString()).commit()
        Log.w(TAG, "Rolled back $failed: $reason")
        // The failed directory is kept when it is also the confirmed one, so the rollback target
        // is never deleted.
        if (failed != null && failed != confirmed) File(root(context), failed).deleteRecursively()
    }

    fun clearRollbackNotice(context: Context): Boolean =
        prefs(context).edit().remove(KEY_ROLLBACK).commit()

    /**
     * [doc] is `{"kid": …, "revoked": [kid, …]}`, signed like a manifest. Revocations add up: an
     * older document removes none.
     */
    fun setRevokedKeys(context: Context, doc: String, signature: String): Boolean = try {
        val json = JSONObject(doc)
        // The document is checked with the key it names, which may itself be in the revoked list.
        // Any parse, key or signature failure is logged, returns false and leaves the stored set
        // unchanged.
        verify(context, doc, signature, json.getString("kid"))
        val list = json.getJSONArray("revoked")
        val revoked = revoked(context) + (0 until list.length()).map { list.getString(it) }
        prefs(context).edit().putStringSet(KEY_REVOKED, revoked).commit()
    } catch (e: Exception) {
        Log.w(TAG, "Revocation list refused", e)
        false
    }

    /** Drops every downloaded bundle; the next load uses the APK's bundle. */
    fun revertToEmbedded(context: Context): Boolean {
        // Clears every bundle key but keeps the rollback notice, the revoked keys and the last
        // check time, then returns the result of deleting the whole rl_ota directory.
        prefs(context).edit().remove(KEY_ACTIVE).remove(KEY_PENDING).remove(KEY_CONFIRMED)
            .remove(KEY_TRIAL).remove(KEY_ALIVE).commit()
        return root(context).deleteRecursively()
    }

    /** True at most once every [CHECK_INTERVAL_MS], kept across restarts. */
    @Synchronized
    fun checkOk(context: Context): Boolean {
        if (!enabled) return false
        val p = prefs(context)
        val now = System.currentTimeMillis()
        // With no stored time, the last check counts as 0, so the first call passes. Example: last
        // check at 1,000,000; a call at 1,600,000 is 600,000 < 900,000 and returns false; a call
        // at 1,900,000 returns true and stores 1,900,000.
        if (now - p.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return false
        return p.edit().putLong(KEY_LAST_CHECK, now).commit()
    }

    /**
     * putOpt leaves out active and pending when they are null. The rollback notice is parsed back
     * into an object, the revoked ids are sorted for a stable order, and lastCheck appears only
     * once a check has passed.
     */
    fun state(context: Context): JSONObject {
        val p = prefs(context)
        val state = JSONObject()
            .put("enabled", enabled)
            .putOpt("active", p.getString(KEY_ACTIVE, null))
            .putOpt("pending", p.getString(KEY_PENDING, null))
            .put("trial", p.getBoolean(KEY_TRIAL, false))
        p.getString(KEY_ROLLBACK, null)?.let { state.put("rollback", JSONObject(it)) }
        revoked(context).takeIf { it.isNotEmpty() }?.let { state.put("revoked", JSONArray(it.sorted())) }
        if (p.contains(KEY_LAST_CHECK)) state.put("lastCheck", p.getLong(KEY_LAST_CHECK, 0L))
        return state
    }
}
