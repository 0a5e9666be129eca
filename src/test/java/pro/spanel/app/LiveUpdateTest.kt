/*
 * Tests the LiveUpdate plugin against a local BundleServer that zips folders or file maps, signs
 * manifests and publishes them. check stages a bundle or gives a reason in why, and info reports
 * pending, bundle, trying and bad. Each start() is a fresh launch, so the tests trace the life of
 * a staged bundle: it is served on the next launch, kept once the page calls ready, and rolled
 * back to the bundled "public" assets if two launches pass without ready.
 */
package pro.spanel.app

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.BundleServer

class LiveUpdateTest : AppTest() {
    /**
     * Each test instance gets its own server, closed in stop() after every test.
     */
    private val server = BundleServer()
    /**
     * The app's own web assets, zipped, so that a staged bundle is a working page.
     */
    private val web = BundleServer.zip(File("src/main/assets/public"))

    @After fun stop() = server.close()

    /**
     * native is always 3 here. extra is pasted raw into the JSON, so it must begin with a comma.
     */
    private fun check(manifest: String, extra: String = ""): JSONObject =
        call("LiveUpdate", "check", """{"manifest":"$manifest","native":3$extra}""").data()

    private fun why(manifest: String, extra: String = "") = check(manifest, extra).optString("why")
    private fun info() = call("LiveUpdate", "info").data()

    @Test fun check_stagesANewerBundle() {
        start()
        // "1.10.1-rc" must count as newer than "1.9", so versions compare by number parts: 10 > 9,
        // although "1.10" sorts before "1.9" as text.
        val r = check(server.publish(server.bundle(web, "1.10.1-rc")), ""","current":"1.9"""")
        assertEquals(true, r.getBoolean("staged"))
        assertEquals("1.10.1-rc", r.getString("version"))
        assertEquals("1.10.1-rc", info().getString("pending"))
        // Publishing the same version while it is still pending is refused as up to date.
        assertEquals("up to date", why(server.publish(server.bundle(web, "1.10.1-rc"))))
        start()
        val rc = bridge.serverBasePath
        // On this launch the rc bundle is served, and the final "1.10.1" must still count as newer
        // than "1.10.1-rc".
        assertEquals(true, check(server.publish(server.bundle(BundleServer.zip(mapOf("index.html" to "final")), "1.10.1"))).getBoolean("staged"))
        start()
        assertEquals("final", File(bridge.serverBasePath, "index.html").readText())
        // Each version unpacks to its own folder: the rc folder keeps its old index.html after
        // "final" is served.
        assertNotEquals("final", File(rc, "index.html").readText())
    }

    @Test fun check_refusesWhatItMustNotStage() {
        start()
        assertEquals("other channel", why(server.publish(server.bundle(web, "2.0.0", channel = "beta"))))
        assertEquals("needs a newer app", why(server.publish(server.bundle(web, "2.0.0", minNative = 4))))
        // The reverse of the worked case: "1.9" against a current "1.10" is not newer.
        assertEquals("up to date", why(server.publish(server.bundle(web, "1.9")), ""","current":"1.10""""))
        val b = server.bundle(web, "2.0.0")
        val sig = server.sign(b)
        // sig was made before the version changed, so the manifest no longer matches its
        // signature.
        assertEquals("bad signature", why(server.publish(b.put("version", "3.0.0"), sig)))
        assertEquals("the download does not match", why(server.publish(server.bundle(web, "2.0.0").put("size", web.size - 1))))
        assertEquals("the download does not match", why(server.publish(server.bundle(web, "2.0.0").put("sha256", "0"))))
        // An entry "../evil.js" would unpack outside the bundle's folder.
        val escape = BundleServer.zip(mapOf("index.html" to "", "../evil.js" to ""))
        assertEquals("bad path in bundle", why(server.publish(server.bundle(escape, "2.0.0"))))
        assertEquals("no index.html", why(server.publish(server.bundle(BundleServer.zip(mapOf("a.js" to "")), "2.0.0"))))
        assertEquals("not our address", why("http://bundles.example/manifest.json"))
        assertEquals("not our address", why("https://vendor.example/manifest.json"))
        // None of the refused bundles was left pending.
        assertEquals("", info().getString("pending"))
    }

    @Test fun start_switchesToTheStagedBundleThenRollsBackWithoutReady() {
        start()
        check(server.publish(server.bundle(web, "2.0.0")))
        val staged = File(activity.filesDir, "live/v2.0.0").absolutePath
        start()
        // The first launch after staging serves the bundle from filesDir/live/v2.0.0 and clears
        // pending.
        assertEquals(staged, bridge.serverBasePath)
        assertEquals(true, info().getBoolean("trying"))
        assertEquals("2.0.0" to "", info().getString("bundle") to info().getString("pending"))
        start()
        // A second launch without ready still serves the bundle.
        assertEquals(staged, bridge.serverBasePath)
        start()
        // The third launch without ready falls back to the bundled assets and marks 2.0.0 as bad,
        // after which the same version is refused.
        assertEquals("public", bridge.serverBasePath)
        assertEquals(false, info().getBoolean("trying"))
        assertEquals("2.0.0", info().getString("bad"))
        assertEquals("up to date", why(server.publish(server.bundle(web, "2.0.0"))))
    }

    @Test fun ready_keepsTheBundle() {
        start()
        check(server.publish(server.bundle(web, "2.0.0")))
        start()
        // ready ends the trial on the launch that is serving the bundle, so two more launches keep
        // it and leave bad empty.
        assertEquals(false, call("LiveUpdate", "ready").data().getBoolean("trying"))
        start()
        start()
        assertEquals(File(activity.filesDir, "live/v2.0.0").absolutePath, bridge.serverBasePath)
        assertEquals("", info().getString("bad"))
    }
}
