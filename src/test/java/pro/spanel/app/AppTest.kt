package pro.spanel.app

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStore

/** The app started as Android starts it, and the page's side of Capacitor's bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    val bridge get() = activity.bridge
    private val messages = mutableListOf<JSONObject>()
    private var last: String? = null
    private var id = 0

    /** What a phone has before the app starts: its WebView package and its key store. */
    @Before fun phone() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.6099.230" },
        )
        AndroidKeyStore.install()
    }

    /** Launches MainActivity as Android does; a second call is a restart of the app. */
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messages.clear()
        last = null
    }

    /** Sends a call as the page sends it; answer() then waits for what the page gets back. */
    fun send(plugin: String, method: String, options: String = "{}"): String {
        val cb = "c${++id}"
        (shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"$cb","pluginId":"$plugin","methodName":"$method","options":$options}""")
        return cb
    }

    /** A call as the page makes it; the answer as the page gets it (success, data or error). */
    fun call(plugin: String, method: String, options: String = "{}") = answer(send(plugin, method, options))

    fun JSONObject.data(): JSONObject = getJSONObject("data")
    fun JSONObject.error(): String = getJSONObject("error").getString("message")

    fun answer(cb: String): JSONObject = await { messages.lastOrNull { it.getString("callbackId") == cb } }

    /** Adds a listener as the page does; events() then gives what reached it. */
    fun listen(plugin: String, event: String) = send(plugin, "addListener", """{"eventName":"$event"}""").also {
        // Plugin calls run in turn on the bridge's thread: once this runs, the listener is in place.
        val done = CountDownLatch(1)
        bridge.execute { done.countDown() }
        done.await()
    }

    fun events(cb: String): List<JSONObject> {
        pump()
        return messages.filter { it.getString("callbackId") == cb }.map { it.data() }
    }

    /** Runs the main looper until f gives an answer, keeping every message the bridge hands the page. */
    fun <T> await(f: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            f()?.let { return it }
            check(System.currentTimeMillis() < end) { "no answer" }
            if (!pump()) Thread.sleep(5)
        }
    }

    fun pump(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = false
        while (!looper.isIdle) {
            looper.runOneTask()
            ran = true
            val js = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (js !== last && js != null && js.startsWith("window.Capacitor.fromNative(")) {
                messages += JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            last = js
        }
        return ran
    }
}
