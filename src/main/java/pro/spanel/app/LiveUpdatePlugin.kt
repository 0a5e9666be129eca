package pro.spanel.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Live update of the web bundle. A signed manifest points at a zip, which is
 * checked against the signed size and sha256, unpacked and staged; it becomes
 * the server base path on the next start and is rolled back if the new code
 * never reports itself ready.
 */
@CapacitorPlugin(name = "LiveUpdate")
class LiveUpdatePlugin : Plugin() {
    private val prefs by lazy { context.getSharedPreferences("sp-live", Context.MODE_PRIVATE) }
    private val cap by lazy { context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE) }
    private val allowedHosts = setOf("bundles.example")

    // On each start: switch to a staged bundle, or roll back one that never
    // reported itself ready.
    override fun load() {
        val pending = prefs.getString("pending", null)
        val trying = prefs.getBoolean("trying", false)
        // A staged path whose folder has vanished is ignored and stays pending.
        if (pending != null && File(pending).isDirectory) {
            // The path in use before the switch is kept as the rollback target. It is empty when
            // no base path was set.
            prefs.edit()
                .putString("prev", cap.getString("serverBasePath", "") ?: "")
                .putString("prevVer", prefs.getString("currentVer", "") ?: "")
                .putString("current", pending)
                .putString("currentVer", prefs.getString("pendingVer", ""))
                .putBoolean("trying", true)
                .putInt("tries", 0)
                .remove("pending")
                .remove("pendingVer")
                .apply()
            cap.edit().putString("serverBasePath", pending).apply()
        } else if (trying) {
            val tries = prefs.getInt("tries", 0) + 1
            // The counter starts at 0 when the switch happens. The first later start without a
            // ready call stores 1. The second reaches 2 and rolls back.
            if (tries >= 2) {
                // The new code never reported itself alive. Put back what worked,
                // and remember the version so we never try it again.
                val bad = prefs.getString("currentVer", "") ?: ""
                val prev = prefs.getString("prev", "") ?: ""
                cap.edit().apply {
                    if (prev.isNotEmpty() && File(prev).isDirectory) {
                        putString("serverBasePath", prev)
                    } else {
                        // With no usable previous folder, the key is removed rather than pointed
                        // at a missing path.
                        remove("serverBasePath")
                    }
                }.apply()
                prefs.edit()
                    .putBoolean("trying", false)
                    .putString("bad", bad)
                    .putString("current", prev)
                    .putString("currentVer", prefs.getString("prevVer", "") ?: "")
                    .apply()
            } else {
                prefs.edit().putInt("tries", tries).apply()
            }
        }
    }

    // Called by the running web code once it has started; marks the current
    // bundle as good.
    @PluginMethod
    fun ready(call: PluginCall) {
        // Outside a trial this changes nothing and only reports state.
        if (prefs.getBoolean("trying", false)) {
            prefs.edit()
                .putBoolean("trying", false)
                .putString("good", prefs.getString("currentVer", ""))
                .apply()
        }
        call.resolve(state())
    }

    @PluginMethod
    fun info(call: PluginCall) {
        call.resolve(state())
    }

    private fun state(): JSObject = JSObject()
        .put("bundle", prefs.getString("currentVer", "") ?: "")
        .put("trying", prefs.getBoolean("trying", false))
        .put("pending", prefs.getString("pendingVer", "") ?: "")
        .put("bad", prefs.getString("bad", "") ?: "")
        .put("keyed", key() != null)

    // The public release key in res/raw. A build without one cannot stage
    // updates.
    private fun key(): PublicKey? {
        return try {
            val id = context.resources.getIdentifier("live_key", "raw", context.packageName)
            if (id == 0) return null
            // The resource holds base64 of an X.509-encoded EC public key.
            val b64 = context.resources.openRawResource(id).bufferedReader().use { it.readText() }.trim()
            if (b64.isEmpty()) null
            else KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.DEFAULT)))
        } catch (e: Exception) {
            // Any failure to read or parse the key is treated as having no key.
            null
        }
    }

    private fun get(u: String, max: Int): ByteArray {
        val url = URL(u)
        // Only https to the allowed hosts, and redirects are not followed.
        require(url.protocol == "https" && url.host in allowedHosts) { "not our address" }
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.instanceFollowRedirects = false
        try {
            // A redirect answer fails here, since it is not followed.
            require(c.responseCode == 200) { "HTTP ${c.responseCode}" }
            c.inputStream.use { ins ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(65536)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The limit is checked after each write, so the buffer may pass it by up to
                    // one read before throwing.
                    if (out.size() > max) throw IllegalArgumentException("too big")
                }
                return out.toByteArray()
            }
        } finally {
            c.disconnect()
        }
    }

    // The canonical form the signature covers: every key, sorted, no spaces.
    private fun canon(o: JSONObject): String {
        val keys = o.keys().asSequence().sorted().toList()
        return keys.joinToString(",", "{", "}") { k ->
            val v = o.get(k)
            // Numbers go in bare and everything else is quoted as its text, e.g.
            // {"size":1024,"version":"1.2.3"}. The signer must produce the same bytes.
            val text = if (v is Number) v.toString() else q(v.toString())
            "${q(k)}:$text"
        }
    }

    private fun q(s: String): String {
        // Rejecting control characters means backslash and quote are the only escapes a string can
        // need.
        require(s.none { it < ' ' }) { "control character in manifest" }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    private fun sha(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // Downloads, verifies and unpacks a signed bundle; it takes effect on the
    // next start.
    @PluginMethod
    fun check(call: PluginCall) {
        val manifest = call.getString("manifest") ?: return call.reject("manifest")
        val channel = call.getString("channel") ?: "stable"
        val native = call.getInt("native") ?: 0
        // The version the running app reports; it takes precedence over the
        // stored one.
        val current = call.getString("current") ?: ""
        // The work runs off the calling thread. Every path resolves the call, and exceptions come
        // back as "why".
        Thread {
            try {
                val k = key()
                if (k == null) {
                    call.resolve(JSObject().put("staged", false).put("why", "no release key in this build"))
                    return@Thread
                }
                // The manifest is capped at 64 KiB.
                val m = JSONObject(String(get(manifest, 64 * 1024)))
                val b = m.getJSONObject("bundle")
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(k)
                sig.update(canon(b).toByteArray())
                // The signature is unpadded base64url. It covers only the canonical "bundle"
                // object, not other manifest fields.
                if (!sig.verify(
                        Base64.decode(m.getString("sig"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                    )
                ) {
                    call.resolve(JSObject().put("staged", false).put("why", "bad signature"))
                    return@Thread
                }
                val ver = b.getString("version")
                if (b.getString("channel") != channel) {
                    call.resolve(JSObject().put("staged", false).put("why", "other channel"))
                    return@Thread
                }
                if (b.getInt("min_native") > native) {
                    call.resolve(
                        JSObject().put("staged", false).put("why", "needs a newer app").put("version", ver),
                    )
                    return@Thread
                }
                val installed = current.ifEmpty { prefs.getString("currentVer", "") ?: "" }
                // Equal or lower versions, the version marked bad and the one already pending are
                // all refused.
                if (!newer(ver, installed) || ver == prefs.getString("bad", "") ||
                    ver == prefs.getString("pendingVer", "")
                ) {
                    call.resolve(JSObject().put("staged", false).put("why", "up to date").put("version", ver))
                    return@Thread
                }

                // Allowing one byte past the signed size lets an overlong body reach the size
                // check below and fail there; anything longer stops the read early with "too big".
                val zip = get(b.getString("url"), b.getInt("size") + 1)
                if (zip.size != b.getInt("size") || sha(zip) != b.getString("sha256")) {
                    call.resolve(JSObject().put("staged", false).put("why", "the download does not match"))
                    return@Thread
                }

                // Each version gets its own folder, with any character unsafe in a name encoded, e.g.
                // version "1.2.3-rc" unpacks into "live/v1.2.3-rc" and "1.2.3" into "live/v1.2.3".
                val dir = File(context.filesDir, "live/v${Uri.encode(ver)}")
                // Clears anything left by an earlier attempt at the same version before unpacking.
                dir.deleteRecursively()
                dir.mkdirs()
                // The trailing separator keeps a sibling such as "live/1.2x" from passing a prefix
                // test meant for "live/1.2".
                val root = dir.canonicalPath + File.separator
                ZipInputStream(ByteArrayInputStream(zip)).use { z ->
                    while (true) {
                        val entry = z.nextEntry ?: break
                        val f = File(dir, entry.name)
                        // No escaping the directory — a crafted name must not write
                        // outside what was received for this version.
                        require(f.canonicalPath.startsWith(root)) { "bad path in bundle" }
                        if (entry.isDirectory) {
                            f.mkdirs()
                        } else {
                            f.parentFile?.mkdirs()
                            f.outputStream().use { out -> z.copyTo(out) }
                        }
                    }
                }
                require(File(dir, "index.html").isFile) { "no index.html" }

                // The bundle is recorded as pending only after every check has passed. The next
                // start switches to it.
                prefs.edit()
                    .putString("pending", dir.absolutePath)
                    .putString("pendingVer", ver)
                    .apply()
                call.resolve(JSObject().put("staged", true).put("version", ver))
            } catch (e: Exception) {
                call.resolve(JSObject().put("staged", false).put("why", e.message ?: "failed"))
            }
        }.start()
    }

    // Is this number above that one. A version sort, never a textual one.
    private fun newer(a: String, b: String): Boolean {
        // With nothing installed, any version counts as newer.
        if (b.isEmpty()) return true
        // Parts that are not numbers count as 0, so "1.2.x" equals "1.2.0", and "1.10" is above
        // "1.9".
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val p = x.getOrElse(i) { 0 }
            val q = y.getOrElse(i) { 0 }
            if (p != q) return p > q
        }
        // Equal versions, including "1.2" against "1.2.0", are not newer.
        return false
    }
}
