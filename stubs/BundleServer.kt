// Stand-in for the maker's update server, https://bundles.example: the JDK's HTTPS server on a port of this
// machine, serving zipped web bundles and manifests signed with the development release key. The hosts file
// and trust store beside it (given to the test JVM) point bundles.example at this machine.
package stubs

import android.util.Base64
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class BundleServer : AutoCloseable {
    private val pass = "stubpass".toCharArray()
    private val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/server.p12").inputStream().use { load(it, pass) } }
    private val release = keys.getKey("release", pass) as PrivateKey
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val tls = SSLContext.getInstance("TLS")
        // The TLS side offers the server's own certificate only, not the release key's.
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys.apply { deleteEntry("release") }, pass) }.keyManagers, null, null)
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            if (body == null) ex.sendResponseHeaders(404, -1)
            else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
            ex.close()
        }
        start()
    }

    /** Serves body at path; answers its address under the server's name. */
    fun serve(path: String, body: ByteArray) = "https://bundles.example:${server.address.port}$path".also { files[path] = body }

    /** Serves the zip and answers the manifest's "bundle" object that describes it. */
    fun bundle(zip: ByteArray, version: String, channel: String = "stable", minNative: Int = 1): JSONObject =
        JSONObject().put("version", version).put("channel", channel).put("min_native", minNative)
            .put("url", serve("/$version.zip", zip)).put("size", zip.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) })

    /** Serves the signed manifest for a bundle; answers its address. */
    fun publish(bundle: JSONObject, sig: String = sign(bundle)) =
        serve("/manifest.json", JSONObject().put("bundle", bundle).put("sig", sig).toString().toByteArray())

    /** The release key's signature over the bundle's canonical form: keys sorted, numbers bare, the rest quoted. */
    fun sign(bundle: JSONObject): String {
        val text = bundle.keys().asSequence().sorted().joinToString(",", "{", "}") { k ->
            val v = bundle.get(k)
            quote(k) + ":" + (if (v is Number) v.toString() else quote(v.toString()))
        }
        val s = Signature.getInstance("SHA256withECDSA")
        s.initSign(release)
        s.update(text.toByteArray())
        return Base64.encodeToString(s.sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    override fun close() = server.stop(0)

    companion object {
        /** A zip of name to content, as a folder of web files zips. */
        fun zip(files: Map<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> files.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
        }.toByteArray()

        /** The zip of a folder of web files. */
        fun zip(dir: File) = zip(dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readText() })
    }
}
