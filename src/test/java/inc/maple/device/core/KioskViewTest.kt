package inc.maple.device.core

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import inc.maple.device.core.kiosk.KioskView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KioskViewTest : AppFixture() {
    /**
     * A main-frame, non-redirect GET with a user gesture, so only the URL differs between the
     * navigations tested.
     */
    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showsTheKioskPageAndPrintsItsSlips() {
        host.createView("KioskView", mapOf("url" to "ftp://kiosk.example/"))
        assertEquals("onLoadError" to mapOf("message" to "The kiosk URL must start with https://"), events.last())

        val printer = networkPrinter()
        val portal = portal()
        pair(portal)
        val token = DeviceStore(app).credentials()!!.deviceToken
        // The page is on the API host, so it may receive the device token.
        val url = "${portal.url}/kiosk"
        val view = host.createView("KioskView", mapOf("url" to url)) as KioskView
        val web = view.getChildAt(0) as WebView
        until("the page load") { shadowOf(web).lastLoadedUrl == url }
        assertEquals("maple_kiosk_device_token=$token", CookieManager.getInstance().getCookie(url))
        val other = host.createView("KioskView", mapOf("url" to "https://shop.example/")) as KioskView
        until("the other page load") { shadowOf(other.getChildAt(0) as WebView).lastLoadedUrl == "https://shop.example/" }
        // A page on any other host must not receive the token in its cookies.
        assertFalse(CookieManager.getInstance().getCookie("https://shop.example/").orEmpty().contains(token))
        activity.setContentView(view)

        val client = shadowOf(web).webViewClient
        // true blocks the navigation: a foreign host is stopped, while another path on the
        // portal's origin loads in place.
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(web, navigation("${portal.url}/menu")))

        client.onPageCommitVisible(web, url)
        // onPageCommitVisible opens a message channel, and the test posts on port 1 of the last
        // one created, standing in for the page.
        val page = shadowOf(web).createdPorts.last()[1]
        page.postMessage(WebMessage("maple-printer:ready"))
        // A ready message first, then a version 1 job with a single divider line; its job_id
        // becomes the id of lastJob.
        page.postMessage(WebMessage("""{"version":1,"job_id":"slip-1","lines":[{"type":"divider"}]}"""))
        until("the slip") { printer.receipts.size == 1 && (state()["lastJob"] as Map<*, *>?)?.get("id") == "slip-1" }
        // An unsupported version is rejected: lastJob turns into a failed job with id kiosk and a
        // toast is shown.
        page.postMessage(WebMessage("""{"version":2}"""))
        until("the rejected slip") { (state()["lastJob"] as Map<*, *>)["id"] == "kiosk" }
        assertEquals("failed", (state()["lastJob"] as Map<*, *>)["status"])
        assertEquals("Could not print the order slip", ShadowToast.getTextOfLatestToast())

        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // Dropping the view destroys the WebView and closes the other end of the message port.
        host.dropView("KioskView", view)
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertTrue(page.connectedPort.isClosed)
    }
}
