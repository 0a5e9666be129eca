package pro.spanel.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

@CapacitorPlugin(name = "PanelView")
class PanelViewPlugin : Plugin() {

  private var box: FrameLayout? = null
  private val views = LinkedHashMap<String, SwipeRefreshLayout>()
  private var current: String? = null
  private var picker: ActivityResultLauncher<Intent>? = null
  private var fileCb: ValueCallback<Array<Uri>>? = null

  // Built-in allowlist. Anything else opens outside the app, never in-app.
  // open() may add hosts to it; it can only ever widen, never drop these.
  private val defaults = listOf("vendor.example", "reseller.example", "dl.vendor.example")
  /**
   * Starts as the built-in list; open() rebuilds it as defaults plus its own extras, so extras
   * from an earlier call are replaced, not kept.
   */
  private var allow = defaults

  // Appended to every tab's User-Agent; open() may replace the version.
  private var uaTag = " VendorApp/0.3.0"

  override fun load() {
    // Hands the system picker's result back to the page's file chooser.
    picker = activity.activityResultRegistry.register(
      "sp-panel-files",
      ActivityResultContracts.StartActivityForResult()
    ) { r ->
      fileCb?.onReceiveValue(
        WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data)
      )
      // Cleared so a later result can never answer a callback that has already had its value.
      fileCb = null
    }
  }

  // HTTPS only, on the exact host or a dot-bounded subdomain of it.
  private fun allowed(u: Uri?): Boolean {
    if (u == null || u.scheme != "https") return false
    val h = (u.host ?: return false).lowercase(Locale.ROOT)
    // The leading dot keeps look-alikes out: "x.vendor.example" passes, "badvendor.example" does
    // not.
    return allow.any { h == it || h.endsWith(".$it") }
  }

  // One cover for the whole web area; every tab lives under it.
  private fun container(): FrameLayout {
    // Created once, on first use, then reused for every tab.
    box?.let { return it }
    val parent = bridge.webView.parent as ViewGroup
    val f = FrameLayout(context).apply {
      setBackgroundColor(Color.WHITE)
      visibility = GONE
    }
    // Appended as the parent's last child so it sits over the bridge's WebView; place() later
    // casts these params back to MarginLayoutParams.
    parent.addView(f, ViewGroup.MarginLayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))
    box = f
    return f
  }

  // Cover only the strip between the bars; top and bottom come in dp.
  private fun place(call: PluginCall) {
    val d = context.resources.displayMetrics.density
    container().layoutParams = (container().layoutParams as ViewGroup.MarginLayoutParams).also {
      // The margins arrive in dp and are truncated to whole px: top 56 at density 2.75 gives 154
      // px, and the default bottom of 84 gives 231 px.
      it.topMargin = ((call.getDouble("top") ?: 0.0) * d).toInt()
      it.bottomMargin = ((call.getDouble("bottom") ?: 84.0) * d).toInt()
    }
  }

  /**
   * A tab's WebView is always child 1 of its refresh layout, after the layout's own spinner; an
   * unknown key gives null.
   */
  private fun web(key: String): WebView? =
    views[key]?.getChildAt(1) as? WebView

  @SuppressLint("SetJavaScriptEnabled")
  private fun make(key: String): SwipeRefreshLayout {
    // Opening an existing key reuses its tab instead of building a second one.
    views[key]?.let { return it }

    val w = WebView(context)
    w.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      setGeolocationEnabled(false)
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setSupportMultipleWindows(false)
      javaScriptCanOpenWindowsAutomatically = false
      mediaPlaybackRequiresUserGesture = true
      // The tag is read only here, so a new tag reaches tabs created after it, not existing ones.
      userAgentString += uaTag
    }
    // This switch is process-wide, not per tab.
    WebView.setWebContentsDebuggingEnabled(false)
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(w, false)

    // Pull-to-refresh may only start while the touched part of the page is
    // at its very top. Every touch-down asks the page and atTop holds the
    // answer; until it arrives, the refresh stands down.
    var atTop = false
    val sr = SwipeRefreshLayout(context).apply {
      setOnChildScrollUpCallback { _, _ -> !atTop }
      setOnRefreshListener { refresh(w) }
    }
    w.setOnTouchListener { v, ev ->
      if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
        atTop = false
        // Touch coordinates are in screen px; dividing by density gives the CSS px that
        // elementFromPoint expects at default zoom, e.g. 540 / 2.75 ≈ 196.4.
        val x = ev.x / v.resources.displayMetrics.density
        val y = ev.y / v.resources.displayMetrics.density
        // Walk up from the element under the touch point looking for a
        // scrolled ancestor before falling back to the document's own
        // scroll position.
        w.evaluateJavascript(
          "(function(){var e=document.elementFromPoint($x,$y);while(e&&e!==document.body){if(e.scrollTop>0)return 0;e=e.parentElement}return (document.scrollingElement||document.documentElement).scrollTop>0?0:1})()"
        ) { r -> atTop = (r == "1") }
      }
      // Returning false lets the WebView still scroll and click as usual.
      false   // observe only; never consume the event
    }

    w.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val u = req.url
        // The phone-unlock sign page is never loaded; a well-formed id is
        // handed to the app as an "unlock" event instead.
        if (allowed(u) && (u.path ?: "").endsWith("/phone-unlock/sign")) {
          val id = u.getQueryParameter("id") ?: ""
          // 16 to 40 letters, digits, '_' or '-'. Any other id is dropped silently, and the page
          // still never loads.
          if (Regex("^[A-Za-z0-9_-]{16,40}$").matches(id)) {
            notifyListeners("unlock", JSObject().put("key", key).put("id", id))
          }
          return true
        }
        if (allowed(u)) return false   // stays in the WebView
        // Everything else is handed to the system, never loaded here.
        outside(u, key)
        return true
      }

      // Mark the page as in-app as soon as it is shown, and again once it finishes.
      override fun onPageCommitVisible(view: WebView, url: String) {
        view.evaluateJavascript(
          "document.documentElement.classList.add('in-app')", null
        )
      }

      override fun onPageFinished(view: WebView, url: String) {
        // Stops the spinner started by a pull, whether the reload succeeded or not.
        sr.isRefreshing = false
        view.evaluateJavascript(
          "document.documentElement.classList.add('in-app')", null
        )
        notifyListeners("nav", JSObject().put("key", key).put("url", url)
          .put("state", "done").put("title", view.title ?: ""))
      }

      override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        notifyListeners("nav", JSObject().put("key", key).put("url", url).put("state", "start"))
      }

      override fun onReceivedError(
        view: WebView, req: WebResourceRequest, err: WebResourceError
      ) {
        // Failed images, scripts and other sub-requests leave the page as it is.
        if (!req.isForMainFrame) return
        // Only an allowlisted address gets a "Try again" link.
        val back = req.url.toString()
        sr.isRefreshing = false
        // An empty string makes offline() leave out the link.
        val shown = if (allowed(req.url)) back else ""
        // The failed address becomes the history entry, so going back targets it rather than the
        // error page; the tag lets refresh() load it again.
        view.tag = shown
        view.loadDataWithBaseURL(null, offline(shown), "text/html", "utf-8", back)
        notifyListeners("offline", JSObject().put("key", key).put("url", back))
      }
    }

    w.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        view: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
      ): Boolean {
        // An earlier request still pending gets null, so it never stays open.
        fileCb?.onReceiveValue(null)
        fileCb = cb
        return try {
          picker?.launch(p.createIntent()); true
        } catch (e: Exception) {
          fileCb = null; false
        }
      }
    }

    w.setDownloadListener { url, ua, cd, mime, _ ->
      // Only allowlisted addresses download, into the system Downloads folder.
      val u = Uri.parse(url)
      if (!allowed(u)) {
        notifyListeners("download", JSObject().put("key", key).put("ok", false)
          .put("why", "This file is not on a Vendor address."))
        return@setDownloadListener
      }
      try {
        val name = URLUtil.guessFileName(url, cd, mime)
        // DownloadManager fetches on its own, so the tab's cookies and User-Agent go along to keep
        // the same session.
        val r = DownloadManager.Request(u)
          .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
          .addRequestHeader("User-Agent", ua)
          .setMimeType(mime).setTitle(name)
          .setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
          )
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(r)
        notifyListeners("download",
          JSObject().put("key", key).put("ok", true).put("name", name))
      } catch (e: Exception) {
        notifyListeners("download", JSObject().put("key", key).put("ok", false)
          .put("why", "The download could not start."))
      }
    }

    sr.addView(w, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT))
    sr.visibility = GONE
    container().addView(sr, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT))
    views[key] = sr
    return sr
  }

  private fun outside(u: Uri, key: String) {
    val sch = (u.scheme ?: "").lowercase(Locale.ROOT)
    // Any other scheme is dropped with no app launch and no "external" event.
    if (sch != "https" && sch != "http" && sch != "tel" && sch != "mailto") return
    try {
      activity.startActivity(Intent(Intent.ACTION_VIEW, u)
        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) { /* no handler installed; the link does nothing */ }
    // Sent even when no app could open the link.
    notifyListeners("external", JSObject().put("key", key).put("url", u.toString()))
  }

  /**
   * '&' goes first so the entities added after it are not escaped twice: "a&<" becomes
   * "a&amp;&lt;".
   */
  private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
    .replace(">", "&gt;").replace("\"", "&quot;")

  private fun offline(url: String): String =
    "<!doctype html><html><head><meta name=viewport content='width=device-width,initial-scale=1'><style>body{margin:0;font:15px/1.5 system-ui,-apple-system,sans-serif;color:#1C1C1E;background:#FBFBFC;display:flex;min-height:100vh;align-items:center;justify-content:center;padding:24px;box-sizing:border-box}.c{max-width:340px;text-align:center}b{display:block;font-size:19px;margin-bottom:6px}p{margin:0 0 18px;color:#636366}a{display:inline-flex;align-items:center;height:44px;padding:0 20px;border-radius:12px;background:#1D5FD6;color:#fff;text-decoration:none;font-weight:600}</style></head><body><div class=c><b>You're offline</b><p>Check the phone's connection, then try again.</p>" +
      (if (url.isNotEmpty()) "<a href=\"${esc(url)}\">Try again</a>" else "") +
      "</div></body></html>"

  private fun showOnly(key: String) {
    container().visibility = VISIBLE
    // At most one tab is ever visible; the rest stay loaded but hidden.
    views.forEach { (k, v) -> v.visibility = if (k == key) VISIBLE else GONE }
    current = key
  }

  @PluginMethod
  fun open(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key")
    val url = call.getString("url") ?: return call.reject("url")
    activity.runOnUiThread {
      // Extra hosts only ever widen the built-in list; entries without a
      // dot are dropped.
      val asked = call.getArray("allow")
      if (asked != null) {
        val extra = asked.toList<String>()
          .map { it.lowercase(Locale.ROOT).trim('.') }
          .filter { it.contains('.') }
        // "Shop.Example." becomes "shop.example"; "local" is dropped for lacking a dot. Leaving
        // "allow" out keeps the current list.
        allow = (defaults + extra).distinct()
      }
      // Only a plain version number may replace the User-Agent tag.
      call.getString("ua")?.let { ua ->
        if (ua.matches(Regex("^[0-9.]{1,12}$"))) uaTag = " VendorApp/$ua"
      }
      // Checked after the list is widened, so a call may allow its own host. The list and tag
      // changes stay even when this rejects.
      if (!allowed(Uri.parse(url))) return@runOnUiThread call.reject("not an allowed address")
      place(call)
      // make() ignores the url, so opening an existing key loads the new address into the same
      // tab.
      make(key)
      web(key)?.loadUrl(url)
      showOnly(key)
      call.resolve(JSObject().put("key", key))
    }
  }

  @PluginMethod fun show(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key")
    activity.runOnUiThread {
      // An unknown key answers open: false rather than rejecting.
      if (!views.containsKey(key)) return@runOnUiThread call.resolve(JSObject().put("open", false))
      place(call); showOnly(key)
      call.resolve(JSObject().put("open", true).put("url", web(key)?.url ?: ""))
    }
  }

  @PluginMethod fun hide(call: PluginCall) = activity.runOnUiThread {
    // Tabs stay alive; only the cover is hidden.
    box?.visibility = GONE; current = null; call.resolve()
  }

  @PluginMethod fun load(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key")
    val url = call.getString("url") ?: return call.reject("url")
    activity.runOnUiThread {
      val w = web(key)
      // load() never creates a tab; an unknown key answers ok: false.
      if (w == null || !allowed(Uri.parse(url)))
        return@runOnUiThread call.resolve(JSObject().put("ok", false))
      w.loadUrl(url); call.resolve(JSObject().put("ok", true))
    }
  }

  @PluginMethod fun back(call: PluginCall) = activity.runOnUiThread {
    val w = current?.let { web(it) }
    // Goes back only while the cover is visible and the tab has history.
    val went = box?.visibility == VISIBLE && w != null && w.canGoBack()
    // went is true only when w is non-null.
    if (went) w!!.goBack()
    call.resolve(JSObject().put("went", went)
      .put("visible", box?.visibility == VISIBLE))
  }

  @PluginMethod fun reload(call: PluginCall) = activity.runOnUiThread {
    current?.let { web(it)?.let { w -> refresh(w) } }; call.resolve()
  }

  // reload() would only run the offline page's data again, so a tab showing it loads its
  // allowlisted failed address instead.
  private fun refresh(w: WebView) {
    val u = w.url
    if (u != null && u == w.tag) { w.tag = null; w.loadUrl(u) } else w.reload()
  }

  @PluginMethod fun reset(call: PluginCall) = activity.runOnUiThread {
    views.values.forEach {
      (it.getChildAt(1) as? WebView)?.let { w -> w.clearHistory(); w.clearCache(true); w.destroy() }
    }
    // The cover itself is kept and reused by the next open().
    views.clear(); box?.removeAllViews(); box?.visibility = GONE; current = null
    // Every cookie and all on-device web storage go too, not just the tabs.
    CookieManager.getInstance().removeAllCookies(null)
    // Writes the cleared cookie store to disk now rather than later.
    CookieManager.getInstance().flush()
    WebStorage.getInstance().deleteAllData()
    call.resolve()
  }

  @PluginMethod fun state(call: PluginCall) = activity.runOnUiThread {
    // Tabs are listed in the order they were first opened.
    call.resolve(JSObject().put("visible", box?.visibility == VISIBLE)
      .put("key", current ?: "")
      .put("tabs", JSArray().also { a -> views.keys.forEach { a.put(it) } }))
  }
}
