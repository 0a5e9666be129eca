package pro.spanel.app

import com.getcapacitor.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start; also the README's way to start the app here, printing what the bridge loaded and holds. */
class StartTest : AppTest() {
    @Test fun start_bridgeHoldsThePluginsAndAnswersThePage() {
        start()
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
            .get(bridge) as Map<*, *>
        println("sPanel loaded ${shadowOf(bridge.webView).lastLoadedUrl} with plugins ${plugins.keys}")
        assertTrue(plugins.keys.containsAll(listOf("DeviceKey", "LiveUpdate", "PanelView")))
        val info = call("LiveUpdate", "info")
        assertEquals(true, info.getBoolean("success"))
        assertEquals(true, info.data().getBoolean("keyed"))
        assertEquals("", info.data().getString("bundle"))
    }
}
