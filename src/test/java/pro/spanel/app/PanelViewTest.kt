/*
 * Tests the PanelView plugin, which lays native WebView tabs over Capacitor's WebView. The helpers
 * find views by position: the cover is the last child of the bridge WebView's parent, each tab is
 * a SwipeRefreshLayout in the cover, and each tab's WebView is that layout's child 1. Calls go
 * through AppTest's bridge helpers. The tab's WebViewClient, WebChromeClient, DownloadListener and
 * touch handling are then driven directly, as the WebView would drive them, with fake requests
 * from request(). Events the page would receive are read through listen() and events().
 */
package pro.spanel.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PanelViewTest : AppTest() {
    /**
     * A null key or url leaves its field out of the JSON, so open("a", null) sends {"key":"a"}.
     * extra is pasted raw after the fields and must start with a comma.
     */
    private fun open(key: String?, url: String?, extra: String = "") = call(
        "PanelView", "open",
        "{" + listOfNotNull(key?.let { "\"key\":\"$it\"" }, url?.let { "\"url\":\"$it\"" }).joinToString(",") + extra + "}",
    )
    private fun panel(method: String, options: String = "{}") = call("PanelView", method, options).data()
    /**
     * Relies on the cover being the last view added to the WebView's parent.
     */
    private fun cover() = (bridge.webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) } as FrameLayout
    private fun tab(i: Int) = cover().getChildAt(i) as SwipeRefreshLayout
    /**
     * SwipeRefreshLayout adds its own refresh circle as its first child, so the WebView it wraps
     * is child 1.
     */
    private fun web(i: Int = 0) = tab(i).getChildAt(1) as WebView
    private fun client(i: Int = 0) = shadowOf(web(i)).webViewClient
    /**
     * Defaults to a main-frame request. The other fields are fixed, since the plugin code under
     * test is only given the URL and the frame.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun open_placesOneTabPerKeyUnderOneCoverOverTheWebView() {
        start()
        assertEquals("a", open("a", "https://vendor.example/x", ""","top":56""").data().getString("key"))
        val d = activity.resources.displayMetrics.density
        val margins = cover().layoutParams as ViewGroup.MarginLayoutParams
        // A top of 56 becomes 56 dp of top margin, and the bottom margin is expected to be 84 dp
        // without being passed. At a density of 2 these are 112 and 168 pixels.
        assertEquals((56 * d).toInt() to (84 * d).toInt(), margins.topMargin to margins.bottomMargin)
        assertEquals(View.VISIBLE, cover().visibility)
        assertEquals("https://vendor.example/x", shadowOf(web()).lastLoadedUrl)
        open("b", "https://x.reseller.example/")
        // Opening a second key adds a tab, shows it and hides the first.
        assertEquals(View.GONE to View.VISIBLE, tab(0).visibility to tab(1).visibility)
        open("a", "https://dl.vendor.example/y")
        // Reopening key "a" reuses its tab, so there are still two, and loads the new URL there.
        assertEquals(2, cover().childCount)
        assertEquals(View.VISIBLE to View.GONE, tab(0).visibility to tab(1).visibility)
        assertEquals("https://dl.vendor.example/y", shadowOf(web(0)).lastLoadedUrl)
    }

    @Test fun open_keepsToTheAllowlistAndTagsTheUserAgent() {
        start()
        // A missing key or url is refused with the field's name as the message.
        assertEquals("key", open(null, "https://vendor.example/").error())
        assertEquals("url", open("a", null).error())
        for (url in listOf("http://vendor.example/", "https://badvendor.example/", "https://local/")) {
            assertEquals(url, "not an allowed address", open("a", url, ""","allow":["local"]""").error())
        }
        // "Shop.Example." matches shop.example despite its case and trailing dot. A ua of "x"
        // still yields the version 0.3.0 in the user agent, while "1.2.3" is used as given.
        assertTrue(open("a", "https://shop.example/", ""","allow":["Shop.Example."],"ua":"x"""").getBoolean("success"))
        // No allow is passed, yet a.shop.example is accepted: the list from the previous open is
        // remembered, and subdomains match.
        assertTrue(open("b", "https://a.shop.example/", ""","ua":"1.2.3"""").getBoolean("success"))
        assertTrue(web(0).settings.userAgentString.endsWith(" VendorApp/0.3.0"))
        assertTrue(web(1).settings.userAgentString.endsWith(" VendorApp/1.2.3"))
        open("a", "https://vendor.example/", ""","allow":[]""")
        // An empty allow list drops the added hosts, while vendor.example still opens.
        assertEquals("not an allowed address", open("a", "https://shop.example/").error())
    }

    @Test fun tabs_showHideLoadBackReloadResetAndState() {
        start()
        // show on a key with no tab answers open:false.
        assertEquals(false, panel("show", """{"key":"a"}""").getBoolean("open"))
        open("a", "https://vendor.example/1")
        open("b", "https://vendor.example/2")
        assertEquals("https://vendor.example/1", panel("show", """{"key":"a"}""").getString("url"))
        assertEquals(true, panel("load", """{"key":"a","url":"https://vendor.example/3"}""").getBoolean("ok"))
        assertEquals("https://vendor.example/3", shadowOf(web(0)).lastLoadedUrl)
        // load refuses an unknown key, and a URL off the allowlist, with ok:false.
        assertEquals(false, panel("load", """{"key":"c","url":"https://vendor.example/3"}""").getBoolean("ok"))
        assertEquals(false, panel("load", """{"key":"a","url":"https://other.example/"}""").getBoolean("ok"))
        assertEquals(false, panel("back").getBoolean("went"))
        shadowOf(web(0)).setCanGoBack(true)
        assertEquals(true, panel("back").getBoolean("went"))
        call("PanelView", "reload")
        // back and reload act on the shown tab, which after show "a" is tab 0.
        assertEquals(1 to 1, shadowOf(web(0)).goBackInvocations to shadowOf(web(0)).reloadInvocations)
        val state = panel("state")
        assertEquals("a", state.getString("key"))
        // tabs lists the keys in the order they were opened.
        assertEquals("[\"a\",\"b\"]", state.getJSONArray("tabs").toString())
        call("PanelView", "hide")
        assertEquals(false, panel("back").getBoolean("visible"))
        // While hidden, back reports visible:false and does not go back, even though the tab can.
        assertEquals(false, panel("back").getBoolean("went"))
        assertEquals(false to 2, panel("state").getBoolean("visible") to panel("state").getJSONArray("tabs").length())
        CookieManager.getInstance().setCookie("https://vendor.example/", "s=1")
        val cover = cover()
        val first = web(0)
        call("PanelView", "reset")
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertNull(CookieManager.getInstance().getCookie("https://vendor.example/"))
        assertEquals(0, panel("state").getJSONArray("tabs").length())
        open("c", "https://vendor.example/")
        // reset destroys the WebViews, clears cookies and empties the tabs, but the next open
        // reuses the same cover.
        assertTrue(cover === cover() && cover.childCount == 1)
    }

    @Test fun insideATab_linksBecomeUnlockExternalOrStay() {
        start()
        open("a", "https://vendor.example/")
        val unlock = listen("PanelView", "unlock")
        val external = listen("PanelView", "external")
        val c = client()
        // An unlock link with this 18-character id is intercepted and reported to the page with
        // its id and its tab's key.
        assertTrue(c.shouldOverrideUrlLoading(web(), request("https://vendor.example/phone-unlock/sign?id=abcdefghijklmnop_1")))
        // The link with id "short" is still kept out of the tab, but the expected event list at
        // the next line shows it gives no unlock event.
        assertTrue(c.shouldOverrideUrlLoading(web(), request("https://vendor.example/phone-unlock/sign?id=short")))
        assertEquals(listOf("abcdefghijklmnop_1"), events(unlock).map { it.getString("id") })
        assertEquals("a", events(unlock)[0].getString("key"))
        // A page on a subdomain over https is allowed to load in the tab.
        assertFalse(c.shouldOverrideUrlLoading(web(), request("https://x.vendor.example/page")))
        val outside = listOf("https://other.example/", "http://vendor.example/", "tel:123", "mailto:a@b.example")
        for (url in outside + listOf("intent://x", "javascript:alert(1)")) {
            assertTrue(c.shouldOverrideUrlLoading(web(), request(url)))
        }
        assertEquals(outside, events(external).map { it.getString("url") })
        // Drains every activity the test started. The set comparison leaves their order free.
        val sent = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals(outside.toSet(), sent.map { it.data.toString() }.toSet())
        assertTrue(sent.all { it.action == Intent.ACTION_VIEW })
    }

    @Test fun insideATab_navEventsAndTheOfflinePage() {
        start()
        open("a", "https://vendor.example/")
        val nav = listen("PanelView", "nav")
        val offline = listen("PanelView", "offline")
        val c = client()
        c.onPageStarted(web(), "https://vendor.example/", null)
        c.onPageCommitVisible(web(), "https://vendor.example/")
        // On commit the page is tagged with the in-app class.
        assertEquals("document.documentElement.classList.add('in-app')", shadowOf(web()).lastEvaluatedJavascript)
        c.onPageFinished(web(), "https://vendor.example/")
        // Only onPageStarted and onPageFinished produce nav events. The finished event carries the
        // title.
        assertEquals(listOf("start", "done"), events(nav).map { it.getString("state") })
        assertTrue(events(nav)[1].has("title"))
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        }
        c.onReceivedError(web(), request("https://vendor.example/a.js", main = false), error)
        // An error on a sub-resource leaves the page in place.
        assertNull(shadowOf(web()).lastLoadDataWithBaseURL)
        c.onReceivedError(web(), request("https://vendor.example/p?a=1&b=<2>"), error)
        val page = shadowOf(web()).lastLoadDataWithBaseURL
        // An error on the main frame of an allowed host loads an offline page whose Try again link
        // holds the URL HTML-escaped: & becomes &amp; and < and > become &lt; and &gt;.
        assertTrue(page.data.contains("<a href=\"https://vendor.example/p?a=1&amp;b=&lt;2&gt;\">Try again</a>"))
        assertEquals("https://vendor.example/p?a=1&b=<2>", page.historyUrl)
        call("PanelView", "reload")
        // reload after the offline page loads the URL that failed, not the offline page itself.
        assertEquals("https://vendor.example/p?a=1&b=<2>", shadowOf(web()).lastLoadedUrl)
        c.onReceivedError(web(), request("https://other.example/"), error)
        // For a host off the allowlist the offline page has no Try again link.
        assertFalse(shadowOf(web()).lastLoadDataWithBaseURL.data.contains("Try again"))
        // Only the two main-frame errors send offline events.
        assertEquals(2, events(offline).size)
    }

    @Test fun insideATab_downloadsGoToDownloadManager() {
        start()
        open("a", "https://vendor.example/")
        val download = listen("PanelView", "download")
        CookieManager.getInstance().setCookie("https://dl.vendor.example/", "s=1")
        val listener = shadowOf(web()).downloadListener
        listener.onDownloadStart("https://dl.vendor.example/f/report.pdf", "UA/1", "", "application/pdf", 10)
        listener.onDownloadStart("https://other.example/x.pdf", "UA/1", "", "application/pdf", 10)
        val dm = activity.getSystemService(DownloadManager::class.java)
        // Index requestCount - 1 picks the newest request.
        val request = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).requestCount - 1L))
        // Only the download from the allowed host was enqueued. The other one answers ok:false
        // below.
        assertEquals(1, shadowOf(dm).requestCount)
        assertEquals(Uri.parse("https://dl.vendor.example/f/report.pdf"), request.uri)
        val headers = request.requestHeaders.associate { it.first to it.second }
        // The request carries the tab's cookie for the download host and the user agent the
        // WebView passed in.
        assertEquals("s=1" to "UA/1", headers["Cookie"] to headers["User-Agent"])
        val events = events(download)
        // The file name is taken from the last path segment.
        assertEquals(true to "report.pdf", events[0].getBoolean("ok") to events[0].getString("name"))
        assertEquals(false, events[1].getBoolean("ok"))
    }

    @Test fun insideATab_fileChooserUsesTheSystemPicker() {
        start()
        open("a", "https://vendor.example/")
        val got = mutableListOf<Array<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got += it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(web()).webChromeClient
        assertTrue(chrome.onShowFileChooser(web(), cb, params))
        // A second chooser while the first is open is still accepted.
        assertTrue(chrome.onShowFileChooser(web(), cb, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        // The picker's result reaches the callbacks through the main looper.
        pump()
        assertNull(got[0])
        // The first callback ends with null, and only the second receives the picked Uri.
        assertArrayEquals(arrayOf(Uri.parse("content://f/1")), got[1])
    }

    @Test fun insideATab_pullToRefreshOnlyAtTheTopOfTheTouchedPart() {
        start()
        open("a", "https://vendor.example/")
        val touch = { answer: String ->
            val t = SystemClock.uptimeMillis()
            web().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
            shadowOf(web()).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            tab(0).canChildScrollUp()
        }
        // Before any touch the tab reports that it can scroll up, so pull-to-refresh starts
        // disabled.
        assertTrue(tab(0).canChildScrollUp())
        assertFalse(touch("1"))
        assertTrue(touch("0"))
    }
}
