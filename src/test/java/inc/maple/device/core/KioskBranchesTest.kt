/*
 * Drives KioskView's WebView clients directly: microphone permission requests, the hold the kiosk
 * keeps on the speaker, and recovery after the renderer dies. The Request subclass records whether
 * the chrome client granted or denied it.
 */
package inc.maple.device.core

import android.Manifest
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import inc.maple.device.core.kiosk.KioskView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskBranchesTest : AppFixture() {
    private class Request(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { answer = "granted ${resources.joinToString()}" }
        override fun deny() { answer = "denied" }
    }

    /**
     * Delivers the request through the chrome client Robolectric captured, then runs the main
     * looper for 50 ms so an answer posted to the main thread arrives before it is read.
     */
    private fun ask(web: WebView, request: Request): String {
        shadowOf(web).webChromeClient.onPermissionRequest(request)
        host.runFor(50)
        return request.answer
    }

    @Test
    fun microphoneSpeakerAndRendererRecovery() {
        val url = "https://kiosk.example/menu"
        val view = host.createView("KioskView", mapOf("url" to url)) as KioskView
        val web = view.getChildAt(0) as WebView
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // Denied from another origin, when video is asked beside audio, and while the app lacks
        // RECORD_AUDIO; only same-origin audio alone, with the permission granted, is allowed.
        assertEquals("denied", ask(web, Request("https://elsewhere.example/", audio)))
        assertEquals("denied", ask(web, Request("https://kiosk.example/", audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE)))
        assertEquals("denied", ask(web, Request("https://kiosk.example/", audio)))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("granted $audio", ask(web, Request("https://kiosk.example/", audio)))

        // The kiosk keeps the speaker while attached, so the test sound is refused.
        assertThrows(IllegalStateException::class.java) { host.call("playTestSound") }

        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true reports the crash as handled; the test expects the dead WebView destroyed
        // and a new one in child slot 0 that loads the same URL again.
        assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, detail))
        assertTrue(shadowOf(web).wasDestroyCalled())
        val fresh = view.getChildAt(0) as WebView
        assertNotSame(web, fresh)
        until("the reload") { shadowOf(fresh).lastLoadedUrl == url }

        // Once the view is dropped the speaker is released and the test sound plays without error.
        host.dropView("KioskView", view)
        host.call("playTestSound")
    }
}
