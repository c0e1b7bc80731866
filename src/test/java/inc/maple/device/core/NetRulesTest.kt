/*
 * Tests the network layer without the app: API base parsing and URL building, pairing error
 * messages against MockWebServer, heartbeat bodies and config version reading, the persisted
 * PrintedJobs window, and PushChannel's hint delivery and reconnects over a real WebSocket.
 * PushApi and Events stand in for the API and the listener so the channel can be watched from the
 * test thread.
 */
package inc.maple.device.core

import inc.maple.device.core.net.ApiResponse
import inc.maple.device.core.net.DeviceApi
import inc.maple.device.core.net.DeviceApiClient
import inc.maple.device.core.net.Heartbeat
import inc.maple.device.core.net.PairingException
import inc.maple.device.core.net.PrintedJobs
import inc.maple.device.core.net.PushChannel
import inc.maple.device.core.net.UpdateInfo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun parseBaseFindsTheApiRoot() {
        // parseBase trims, drops a trailing /v1 together with the query and fragment, collapses
        // doubled slashes and removes a trailing slash past the root; other schemes and bare words
        // give null.
        assertEquals("https://portal.example/", DeviceApiClient.parseBase("  https://portal.example/v1/?x=1#top ").toString())
        assertEquals("https://portal.example/api", DeviceApiClient.parseBase("https://portal.example//api/").toString())
        assertNull(DeviceApiClient.parseBase("ftp://portal.example"))
        assertNull(DeviceApiClient.parseBase("portal"))
        // url puts v1/kiosk after the base and encodes each segment on its own, so a slash inside
        // a job id becomes %2F.
        assertEquals(
            "https://portal.example/api/v1/kiosk/print-jobs/a%2Fb/result",
            DeviceApiClient.url("https://portal.example/api/".toHttpUrl(), listOf("print-jobs", "a/b", "result")).toString(),
        )
    }

    @Test
    fun pairingErrorsAreReadable() {
        MockWebServer().use { server ->
            fun pairWith(status: Int, body: String): String {
                server.enqueue(MockResponse().setResponseCode(status).setBody(body))
                return assertThrows(PairingException::class.java) { DeviceApiClient.pair(server.url("/"), " 12 34 ", "Tab") }.message!!
            }
            // A server message wins; without one, 400 and 429 map to fixed texts, and any other
            // status, even a 201 with an empty message, gives a generic text with the code.
            assertEquals("Code expired", pairWith(400, """{"message":"Code expired"}"""))
            assertEquals("That pairing code is not valid. Check it, or get a new one.", pairWith(400, "{}"))
            assertEquals("Too many pairing attempts. Wait a minute and try again.", pairWith(429, "busy"))
            assertEquals("Pairing failed (HTTP 201)", pairWith(201, """{"message":""}"""))
            // takeRequest returns the first of the four requests, and pairing sends no
            // Authorization header.
            val sent = server.takeRequest()
            assertEquals("/v1/kiosk/pair", sent.path)
            assertEquals(JSONObject().put("code", "12 34").put("device_name", "Tab").toString(), sent.body.readUtf8())
            assertNull(sent.getHeader("Authorization"))

            server.enqueue(MockResponse().setBody("""{"device_token":"t","device_id":"d"}"""))
            // A 200 body holding only device_token and device_id is not enough and raises
            // JSONException rather than PairingException.
            assertThrows(JSONException::class.java) { DeviceApiClient.pair(server.url("/"), "1", null) }
        }
    }

    @Test
    fun heartbeatReportsStateAndReadsTheConfigVersion() {
        // A kiosk-role state whose last job failed at time 0 with a 600-character error.
        val state = CoreState(true, "d", null, null, true, "connected", "paper-out", null,
            CoreState.LastJob("j", false, 0, "e".repeat(600), false), DeviceRole.KIOSK, null)
        // The expected body has runtime_version present but null, driver inner-printer, time 0
        // written as an ISO instant and the error cut to 500 characters.
        val body = JSONObject(Heartbeat.body(state, null, UpdateInfo(null, "u"), 3))
        assertEquals(setOf("applied_config_version", "runtime_version", "update_id", "role", "driver", "printer_state", "last_job_at", "last_job_status", "last_error"), body.keySet())
        assertTrue(body.isNull("runtime_version"))
        assertEquals("inner-printer", body.getString("driver"))
        assertEquals("failed", body.getString("last_job_status"))
        assertEquals("1970-01-01T00:00:00Z", body.getString("last_job_at"))
        assertEquals(500, body.getString("last_error").length)
        // Without update info or a config version those keys are left out entirely, and a
        // successful job reports last_error as null.
        val lean = JSONObject(Heartbeat.body(state.copy(lastJob = CoreState.LastJob("j", true, 0, null, true)), "2.0", null))
        assertFalse(lean.has("runtime_version") || lean.has("applied_config_version"))
        assertTrue(lean.isNull("last_error"))

        // configVersion returns null for anything that is not an integer config_version, including
        // a body that is not JSON.
        assertEquals(4, Heartbeat.configVersion("""{"config_version":4}"""))
        listOf("""{"config_version":null}""", "{}", """{"config_version":"x"}""", "<html>").forEach { assertNull(Heartbeat.configVersion(it)) }
    }

    @Test
    fun printedJobsKeepsAPersistedRollingWindow() {
        val file = File(tmp.root, "ids")
        // Re-adding an id moves it to the newest place: a,b,c then b gives a,c,b, and d pushes out
        // a, leaving c,b,d; adding e later leaves b,d,e, which is why c is gone but b stays.
        val jobs = PrintedJobs(file, limit = 3)
        listOf("a", "b", "c", "b", "d").forEach(jobs::add)
        assertFalse(jobs.contains("a"))
        val reloaded = PrintedJobs(file, limit = 3)
        assertEquals(listOf(false, true, true, true), listOf("a", "b", "c", "d").map(reloaded::contains))
        reloaded.add("e")
        assertEquals(listOf(false, true, true, true), listOf("c", "b", "d", "e").map(PrintedJobs(file, 3)::contains))
        // Loading with a smaller limit keeps only the newest entries, so with limit 1 only e
        // remains.
        assertFalse(PrintedJobs(file, limit = 1).contains("d"))
        reloaded.clear()
        // clear deletes the file as well as the ids held in memory.
        assertFalse(file.exists() || reloaded.contains("e"))
    }

    /** The push endpoint as [DeviceApi] answers it; the rest is never called. */
    private class PushApi(var connect: () -> ApiResponse) : DeviceApi {
        override fun pushConnect() = connect()
        override fun claim() = throw UnsupportedOperationException()
        override fun report(jobId: String, body: String) = throw UnsupportedOperationException()
        override fun heartbeat(body: String) = throw UnsupportedOperationException()
        override fun config() = throw UnsupportedOperationException()
    }

    private class Events : PushChannel.Listener {
        val seen = CopyOnWriteArrayList<String>()
        override fun onConnecting() { seen += "connecting" }
        override fun onConnected() { seen += "connected" }
        override fun onWork() { seen += "work" }
        override fun onConfig() { seen += "config" }
        override fun onOff() { seen += "off" }
        override fun onDisconnected() { seen += "down" }
    }

    /**
     * Polls every 20 ms for up to 15 seconds until the whole event list equals the expected one,
     * so an extra or a missing event fails the test.
     */
    private fun waitFor(events: Events, vararg expected: String) {
        val end = System.currentTimeMillis() + 15_000
        while (events.seen.toList() != expected.toList() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected.toList(), events.seen.toList())
    }

    @Test
    fun pushChannelPassesHintsAndReconnects() {
        val events = Events()
        // A null connect_url makes the channel report connecting and then off.
        val api = PushApi { ApiResponse(200, """{"connect_url":null}""") }
        val off = PushChannel(api, events)
        off.start()
        waitFor(events, "connecting", "off")
        off.stop()

        events.seen.clear()
        // The server sends two hints and a pong; the pong raises no listener event, and a close
        // from the channel is answered with a normal close.
        val hints = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                listOf("work", "pong", "config").forEach { webSocket.send(it) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }
        // Two servers, each with a single upgrade queued, so the reconnect has to reach the second
        // one.
        val portals = List(2) { MockWebServer().apply { enqueue(MockResponse().withWebSocketUpgrade(hints)) } }
        var portal = portals[0]
        api.connect = { ApiResponse(200, JSONObject().put("connect_url", portal.url("/push").toString()).toString()) }
        val channel = PushChannel(api, events)
        channel.start()
        waitFor(events, "connecting", "connected", "work", "config")
        // The connection drops; the channel comes back after its backoff.
        portal = portals[1]
        portals[0].shutdown()
        // The dropped socket gives down, then the channel repeats the whole connect sequence
        // against the second server.
        waitFor(events, "connecting", "connected", "work", "config", "down", "connecting", "connected", "work", "config")
        channel.stop()
        portals[1].shutdown()
    }
}
