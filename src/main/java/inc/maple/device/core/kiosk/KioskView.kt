package inc.maple.device.core.kiosk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import inc.maple.device.core.CoreRuntime

/**
 * Embeds the kiosk web page and turns the WebView into the station's peripherals: one
 * WebMessagePort carries print documents into the native printer, the speaker route is kept
 * while attached, the microphone is granted to the kiosk origin only, and the system bars and
 * BACK are suppressed for as long as the view is attached.
 */
class KioskView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  private val onLoadError by EventDispatcher()

  private val main = Handler(Looper.getMainLooper())
  private val speaker = SpeakerRoute(context)

  private var webView: WebView? = null
  private var url: String? = null
  private var origin: String? = null
  private var loaded = false

  /**
   * Bumped for every load and on destroy. A pending cookie write or page load that belongs to an
   * older generation is dropped.
   */
  private var loadGeneration = 0

  /**
   * Bumped on every navigation and reload. A port callback captures the value minted for the page it
   * was opened on; anything arriving after a bump belongs to a page that no longer exists and is dropped.
   */
  private var connection = 0

  /** The one message port carrying the kiosk page's print documents. */
  private var connectedPort: WebMessagePortCompat? = null

  /** Swallows BACK while the kiosk is attached. */
  private val ignoreBack = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() = Unit
  }

  init {
    CoreRuntime.init(context)
    keepScreenOn = true
    // Remote debugging is on only in debuggable builds.
    WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    createWebView()
  }

  @SuppressLint("RequiresFeature", "SetJavaScriptEnabled")
  private fun createWebView() {
    val view = WebView(context).apply {
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // The speaker can start before anyone touched the page.
        mediaPlaybackRequiresUserGesture = false
        // A kiosk must never open extra windows.
        setSupportMultipleWindows(false)
      }
      CookieManager.getInstance().setAcceptCookie(true)
      webViewClient = Client()
      webChromeClient = Chrome()
    }
    addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    webView = view
  }

  /**
   * Validates and sets the kiosk URL; an invalid one is reported through onLoadError and clears it.
   */
  fun setUrl(value: String?) {
    val next = value?.let {
      try {
        KioskUrl.validate(it)
      } catch (error: IllegalArgumentException) {
        loadError(error.message ?: "Invalid kiosk URL")
        null
      }
    }
    // A repeated or equally invalid value changes nothing; an invalid value after a valid one
    // clears the URL and origin.
    if (next == url) return
    url = next
    origin = next?.let(KioskUrl::origin)
    loaded = false
    if (isAttachedToWindow) load()
  }

  private fun load() {
    val target = url ?: return
    val seeded = origin ?: return
    val generation = ++loadGeneration
    // Set before the async work so an attach during it does not start a second load.
    loaded = true
    // Credentials are read off the main thread; the cookie write and the load are posted back to
    // the main thread.
    Thread {
      val credentials = try {
        CoreRuntime.credentials()
      } catch (error: Exception) {
        Log.w(TAG, "Could not read the device token", error)
        null
      }
      // The token is sent only when the target may receive it for the configured API base;
      // otherwise a clearing cookie is written, so no earlier token stays on the origin.
      val token = credentials?.deviceToken?.takeIf { KioskUrl.mayReceiveDeviceToken(target, credentials.apiBaseUrl) }
      if (credentials != null && token == null) {
        Log.w(TAG, "Loading $seeded without the device token")
      }
      main.post {
        // The cookie write is asynchronous, so the generation is checked both here and again in
        // its callback; a newer load or destroy in between drops this one.
        if (generation != loadGeneration) return@post
        val header = token?.let { KioskUrl.deviceTokenCookie(it, seeded.startsWith("https:")) }
          ?: KioskUrl.clearedDeviceTokenCookie(seeded.startsWith("https:"))
        val cookies = CookieManager.getInstance()
        cookies.setCookie(seeded, header) {
          cookies.flush()
          if (generation == loadGeneration) webView?.loadUrl(target)
        }
      }
    }.start()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    enterKiosk()
    if (!loaded) load()
  }

  override fun onDetachedFromWindow() {
    leaveKiosk()
    // Flushed so cookies written during this attach are persisted.
    CookieManager.getInstance().flush()
    super.onDetachedFromWindow()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // The bars can reappear when focus changes, so they are hidden again each time the window
    // regains it.
    if (hasWindowFocus) activity()?.let(::hideSystemBars)
  }

  private fun activity(): Activity? = appContext.currentActivity

  private fun enterKiosk() {
    speaker.start()
    val activity = activity() ?: return
    hideSystemBars(activity)
    // Remove first so the callback is never registered twice.
    ignoreBack.remove()
    (activity as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(ignoreBack)
  }

  private fun leaveKiosk() {
    speaker.stop()
    ignoreBack.remove()
    activity()?.let(::showSystemBars)
  }

  private fun hideSystemBars(activity: Activity) {
    val window = activity.window ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_FULLSCREEN
          or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
      return
    }
    window.insetsController?.let {
      it.hide(WindowInsets.Type.systemBars())
      it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
  }

  private fun showSystemBars(activity: Activity) {
    val window = activity.window ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
      return
    }
    window.insetsController?.show(WindowInsets.Type.systemBars())
  }

  private fun loadError(message: String) {
    Log.w(TAG, "Kiosk load error: $message")
    onLoadError(mapOf("message" to message))
  }

  private fun isKioskOrigin(candidate: String?): Boolean {
    val base = url ?: return false
    return KioskUrl.sameOrigin(candidate, base)
  }

  @SuppressLint("RequiresFeature")
  private inner class Client : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val allowed = isKioskOrigin(request.url.toString())
      if (!allowed) Log.w(TAG, "Blocked navigation to ${request.url}")
      return !allowed
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
      // Bumping the connection here ends the retry loop of the page being left.
      disconnectPrinter()
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
      // Only committed kiosk-origin pages are offered the printer port.
      if (isKioskOrigin(url)) connectPrinter(view)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      if (request.isForMainFrame) {
        loadError("${error.description} (${error.errorCode})")
      }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      Log.e(TAG, "Kiosk renderer gone (crash: ${detail.didCrash()}); reloading")
      if (view != webView) return true // a renderer we already replaced — the new one has nothing to reclaim
      connection++ // the page holding the printer is dead; its port goes with it
      connectedPort = null
      removeView(view)
      view.destroy()
      webView = null
      createWebView()
      // Cleared so the recreated WebView loads again on the next attach if it is not attached now.
      loaded = false
      if (isAttachedToWindow) load()
      return true // handled — returning false would take the app down with the renderer
    }
  }

  private inner class Chrome : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
      main.post { handlePermissionRequest(request) }
    }
  }

  // MARK: - Printer bridge

  /** Drops any previous port and offers a fresh one to the committed kiosk page. */
  private fun connectPrinter(web: WebView) {
    disconnectPrinter()
    if (bridgeSupported) offerPort(web, connection)
  }

  private val bridgeSupported: Boolean by lazy {
    val supported = listOf(
      WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL,
      WebViewFeature.POST_WEB_MESSAGE,
      WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK,
      WebViewFeature.WEB_MESSAGE_PORT_CLOSE,
    ).all(WebViewFeature::isFeatureSupported)
    if (!supported) {
      Log.e(TAG, "This WebView cannot pass a MessagePort; the kiosk page cannot print")
    }
    supported
  }

  private fun disconnectPrinter() {
    connection++
    connectedPort?.close()
    connectedPort = null
  }

  private fun offerPort(web: WebView, forConnection: Int) {
    // Stops the retry loop once the page moved on, a port was claimed, or the renderer was
    // replaced, so each page gets at most one chain of offers.
    if (forConnection != connection || connectedPort != null || web != webView) return
    val origin = origin ?: return
    val ports = WebViewCompat.createWebMessageChannel(web)
    // ports[0] stays native and ports[1] is transferred to the page inside the connect message.
    val port = ports[0]
    val page = ports[1]
    port.setWebMessageCallback(main, object : WebMessagePortCompat.WebMessageCallbackCompat() {
      override fun onMessage(source: WebMessagePortCompat, message: WebMessageCompat?) {
        when (val parsed = KioskMessage.parse(message?.data)) {
          // A Ready on an offer older than the current connection, or after another port was
          // claimed, closes this port, so only one port ever carries documents.
          KioskMessage.Ready -> if (forConnection == connection && connectedPort == null) {
            connectedPort = port
            CoreRuntime.kioskPrinterConnected(origin)
          } else {
            port.close()
          }
          is KioskMessage.Print -> if (port == connectedPort) CoreRuntime.printFromKiosk(parsed.document)
          is KioskMessage.Invalid -> if (port == connectedPort) rejectDocument(parsed.error)
        }
      }
    })
    // The target origin limits delivery to a page on the kiosk origin; a page from any other
    // origin does not receive the port.
    WebViewCompat.postWebMessage(web, WebMessageCompat(KioskMessage.CONNECT, arrayOf(page)), Uri.parse(origin))
    // Re-offer until the page answers; a port the page never claimed is closed.
    main.postDelayed({
      if (connectedPort != port) port.close()
      offerPort(web, forConnection)
    }, CONNECT_RETRY_MS)
  }

  /** Reports a rejected print document and tells the staff on screen. */
  private fun rejectDocument(error: String) {
    Log.e(TAG, "Rejected print document: $error")
    CoreRuntime.kioskDocumentRejected(error)
    Toast.makeText(context, "Could not print the order slip", Toast.LENGTH_LONG).show()
  }

  // MARK: - Microphone

  private fun handlePermissionRequest(request: PermissionRequest) {
    // Only a request for audio alone is considered; audio together with video or anything else is
    // denied outright.
    val audioOnly = request.resources.singleOrNull() == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    if (!audioOnly || !isKioskOrigin(request.origin?.toString())) {
      Log.w(TAG, "Denied ${request.resources.joinToString()} to ${request.origin}")
      request.deny()
      return
    }
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      grantMicrophone(request)
    } else {
      appContext.permissions?.askForPermissions({ results ->
        val granted = results[Manifest.permission.RECORD_AUDIO]?.status == PermissionsStatus.GRANTED
        // The result is handed back to the main thread, where the other grant and deny paths also
        // run.
        main.post { if (granted) grantMicrophone(request) else request.deny() }
      }, Manifest.permission.RECORD_AUDIO) ?: request.deny()
    }
  }

  private fun grantMicrophone(request: PermissionRequest) {
    request.grant(request.resources)
    speaker.apply()
  }

  // MARK: - Teardown

  fun destroy() {
    // Both counters are bumped so pending cookie callbacks, port offers and Ready messages
    // belonging to this view are dropped.
    loadGeneration++
    connection++
    main.removeCallbacksAndMessages(null)
    connectedPort?.close()
    connectedPort = null
    leaveKiosk()
    CookieManager.getInstance().flush()
    webView?.let {
      removeView(it)
      it.destroy()
    }
    webView = null
  }

  private companion object {
    const val TAG = "KioskView"
    const val CONNECT_RETRY_MS = 1000L
  }
}
