/*
 * Tests RLOtaModule against a local HTTP server that serves bundle bytes by path, and signs
 * manifests with the private half of the development key, so each of RLOtaBoot's checks can be
 * made to pass or fail. Downloads finish on a worker and are polled for up to 10 s. restart
 * replays a process start, so trial, alive and rollback handling can be followed across launches.
 * host.loadedScript shows which bundle the React host actually loaded.
 */
package com.valderix.app

import android.content.Context
import android.content.pm.ApplicationInfo
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RLOtaTest : AppTest() {

    /** The private half of RLOtaBoot's development key `dev1` (PKCS#8). */
    private val devKey = KeyFactory.getInstance("Ed25519").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getDecoder().decode("MC4CAQAwBQYDK2VwBCIEIAXXo4kAM4Sqsv5JBu01ZS4372en0k7Er8dmS4WU1ZO7")))

    /**
     * Request path without its leading slash, mapped to a body; a missing path gets 404.
     */
    private val served = HashMap<String, ByteArray>()
    private lateinit var server: HttpServer

    private val ota: RLOtaModule
        get() = module(RLOtaModule.NAME)!!

    @Before
    fun serve() {
        // Port 0 takes a free port, which download reads back through server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = served[exchange.requestURI.path.drop(1)]
            // A length of -1 means no body, which the 404 answer uses.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun sign(text: String): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519").run {
            initSign(devKey)
            update(text.toByteArray())
            sign()
        })

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The hash is of the default body, so serving any other body gives E_HASH.
     */
    private fun manifest(id: String, body: ByteArray = "bundle $id".toByteArray(), kid: String = "dev1") =
        JSONObject().put("id", id).put("sha256", sha256(body)).put("kid", kid).toString()

    /** Serves [body] as [id] and asks RLOta to download it; waits for the worker's answer. */
    private fun download(
        id: String,
        manifest: String = manifest(id),
        signature: String = sign(manifest),
        body: ByteArray = "bundle $id".toByteArray(),
        path: String = id,
    ): TestPromise {
        // The body is stored under the id, so a different path such as "missing" gets 404.
        served[id] = body
        val promise = TestPromise()
        ota.download(manifest, signature, "http://127.0.0.1:${server.address.port}/$path", promise)
        // 10 s in nanoseconds; if the promise is still open by then, the test's asserts fail.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!promise.settled && System.nanoTime() < deadline) Thread.sleep(10)
        return promise
    }

    private fun bundle(id: String) = File(app.filesDir, "rl_ota/$id/index.android.bundle")

    private fun state() = map(call { ota.getState(it) })

    /** What the next process start runs: MainApplication.onCreate's install, then a new activity. */
    private fun restart() {
        // Same order as a real start: the old activity goes, install runs as in onCreate, the
        // objects are reset and a new activity starts.
        controller.pause().stop().destroy()
        RLOtaBoot.install(app)
        resetProcessState()
        start()
    }

    private fun installTrial(id: String) {
        assertEquals(mapOf("id" to id), map(download(id)))
        // The reload promotes the downloaded id to active, on trial.
        assertEquals(true, call { ota.reload(it) }.value)
    }

    @Test
    fun downloadInstallsSignedBundleAsPending() {
        val result = download("b1")
        assertEquals(mapOf("id" to "b1"), map(result))
        assertEquals("bundle b1", bundle("b1").readText())
        assertEquals("b1", state()["pending"])
        // A download alone leaves the host on the embedded asset.
        assertEquals("assets://index.android.bundle", host.loadedScript)
    }

    @Test
    fun downloadRefusalsRejectWithTheirCodes() {
        assertEquals("E_MANIFEST", download("x", manifest = "not json").code)
        // "../x" fails ID_PATTERN.
        assertEquals("E_MANIFEST", download("x", manifest = manifest("../x")).code)
        assertEquals("E_KEY", download("x", manifest = manifest("x", kid = "other")).code)
        assertEquals("E_SIGNATURE", download("x", signature = sign("another text")).code)
        assertEquals("E_SIGNATURE", download("x", signature = "%%").code)
        assertEquals("E_HASH", download("x", body = "tampered".toByteArray()).code)
        // None of the refusals left a directory behind.
        assertFalse(File(app.filesDir, "rl_ota/x").exists())
        assertEquals("E_IO", download("x", path = "missing").code)
        assertNull(state()["pending"])

        // Marking the app debuggable and installing again disables OTA.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        RLOtaBoot.install(app)
        assertEquals("E_DISABLED", call { ota.download(manifest("z"), sign(manifest("z")), "http://127.0.0.1/z", it) }.code)
        assertEquals(false, state()["enabled"])
    }

    @Test
    fun pendingBundleIsAppliedByReloadAndOnLeavingTheForeground() {
        installTrial("b1")
        assertEquals(bundle("b1").absolutePath, host.loadedScript)
        assertEquals(bundle("b1").absolutePath, host.sourceUrl)
        assertEquals("b1", state()["active"])

        download("b2")
        // A running background task holds off the apply: 5 s after the stop, b1 is still loaded.
        assertEquals(1, call { ota.bgTask(true, it) }.value)
        controller.pause().stop()
        idleFor(5)
        assertEquals(bundle("b1").absolutePath, host.loadedScript)

        controller.restart().resume()
        assertEquals(0, call { ota.bgTask(false, it) }.value)
        // A second end stays at 0.
        assertEquals(0, call { ota.bgTask(false, it) }.value)
        controller.pause().stop()
        // With no tasks, the apply fires 2 s after the stop, well within these 5 s.
        idleFor(5)
        assertEquals(bundle("b2").absolutePath, host.loadedScript)
    }

    @Test
    fun trialIsConfirmedOrRolledBack() {
        assertEquals(false, call { ota.markAlive(it) }.value)
        assertEquals(false, call { ota.confirm(it) }.value)
        installTrial("b1")
        assertEquals(true, state()["trial"])
        assertEquals(true, call { ota.markAlive(it) }.value)
        assertEquals(true, call { ota.confirm(it) }.value)
        assertEquals(false, state()["trial"])

        installTrial("b2")
        // Rolls back to the confirmed b1 and deletes b2's directory.
        assertEquals(true, call { ota.failEarly("render failed", it) }.value)
        assertEquals(mapOf("id" to "b2", "reason" to "render failed"), state()["rollback"])
        assertFalse(bundle("b2").exists())
        call { ota.reload(it) }
        assertEquals(bundle("b1").absolutePath, host.loadedScript)
        assertEquals(false, call { ota.failEarly("again", it) }.value)
        call { ota.clearRollbackNotice(it) }
        assertNull(state()["rollback"])

        // A launch that marks alive keeps its trial; one that never does is rolled back next start.
        installTrial("b3")
        call { ota.markAlive(it) }
        // The first restart keeps b3 because it marked alive; the second launch never marks alive,
        // so the restart after it rolls back to b1.
        restart()
        assertEquals("b3", state()["active"])
        restart()
        assertEquals(mapOf("id" to "b3", "reason" to "crash"), state()["rollback"])
        assertEquals("b1", state()["active"])
        assertEquals(bundle("b1").absolutePath, host.loadedScript)
    }

    @Test
    fun revokedKeysAreTrustedNoMore() {
        val doc = JSONObject().put("kid", "dev1").put("revoked", org.json.JSONArray(listOf("dev1"))).toString()
        // A bad signature is refused, and the key still works for a download.
        assertEquals(false, call { ota.setRevokedKeys(doc, sign("another text"), it) }.value)
        assertEquals("b1", map(download("b1"))["id"])
        // dev1 signs the document that revokes dev1 itself.
        assertEquals(true, call { ota.setRevokedKeys(doc, sign(doc), it) }.value)
        assertEquals(listOf("dev1"), state()["revoked"])
        assertEquals("E_KEY", download("b2").code)
    }

    @Test
    fun revertGoesBackToTheEmbeddedBundle() {
        installTrial("b1")
        download("b2")
        assertEquals(true, call { ota.revertToEmbedded(it) }.value)
        assertFalse(File(app.filesDir, "rl_ota").exists())
        call { ota.reload(it) }
        assertEquals("assets://index.android.bundle", host.loadedScript)
        // Only these two keys remain, since there is no active, pending, rollback, revoked or
        // lastCheck entry.
        assertEquals(mapOf("enabled" to true, "trial" to false), state())
    }

    @Test
    fun checkOkAllowsOneCheckEachQuarterHour() {
        assertEquals(true, call { ota.checkOk(it) }.value)
        assertEquals(false, call { ota.checkOk(it) }.value)
        // Numbers come back through the bridge map as Double.
        val last = state()["lastCheck"] as Double
        // Moving the stored time back by exactly 900,000 ms makes now - last at least
        // CHECK_INTERVAL_MS, so the next check passes.
        app.getSharedPreferences("rl_ota", Context.MODE_PRIVATE).edit()
            .putLong("lastCheck", last.toLong() - 15 * 60 * 1000L).commit()
        assertEquals(true, call { ota.checkOk(it) }.value)
    }

    @Test
    fun getStateReportsWhatRLOtaBootHolds() {
        installTrial("b1")
        call { ota.failEarly("boom", it) }
        call { ota.checkOk(it) }
        val state = state()
        val boot = RLOtaBoot.state(app)
        // active is absent because the rollback had no confirmed id to return to, and pending is
        // absent because nothing was downloaded after b1.
        assertEquals(setOf("enabled", "trial", "rollback", "lastCheck"), state.keys)
        assertEquals(mapOf("id" to "b1", "reason" to "boom"), state["rollback"])
        assertEquals(boot.getLong("lastCheck").toDouble(), state["lastCheck"])
        assertEquals(false, state["trial"])
    }
}
