/*
 * Stand-in for the shop's portal (a server that commands devices), on OkHttp's MockWebServer at
 * 127.0.0.1. It serves what DeviceApiClient and PushChannel call, under <base>/v1/kiosk/: pair,
 * bootstrap, print-jobs/claim, print-jobs/{id}/result, push/connect and its websocket, heartbeat
 * and config. Its answers come from what it is given: the pairing code and store name, a jobs
 * folder (each *.json file is one job, its id the file's name) and a settings file
 * ({version, config}). A request without the token it issued gets 401.
 */
package standin

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class PortalStandIn(
    private val pairingCode: String,
    private val storeName: String,
    val jobsDir: File,
    val settingsFile: File,
) {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    @Volatile private var token: String? = null
    private var devices = 0

    /** Each job's reported result body, by job id. */
    val results = ConcurrentHashMap<String, JSONObject>()
    /** Every heartbeat body, oldest first. */
    val heartbeats = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int): PortalStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        thread(isDaemon = true, name = "portal-watch") { watch() }
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty().removePrefix("/v1/kiosk/")
        if (path == "pair") return pair(JSONObject(request.body.readUtf8()))
        if (path == "push/socket") {
            return if (request.requestUrl?.queryParameter("token").let { it != null && it == token }) {
                MockResponse().withWebSocketUpgrade(Socket())
            } else unknownDevice()
        }
        if (token == null || request.getHeader("Authorization") != "Bearer $token") return unknownDevice()
        val body = request.body.readUtf8()
        return when {
            path == "bootstrap" -> json(200, JSONObject().put("store", JSONObject().put("name", storeName)))
            path == "print-jobs/claim" -> json(200, JSONObject().put("jobs", JSONArray(pendingJobs())))
            path.startsWith("print-jobs/") && path.endsWith("/result") -> {
                val id = request.requestUrl!!.pathSegments.let { it[it.size - 2] }
                val result = JSONObject(body)
                results[id] = result
                println("Portal stand-in: job $id ${result.getString("status")}${result.optString("error").let { if (it.isEmpty()) "" else ": $it" }}")
                json(200, JSONObject())
            }
            path == "push/connect" ->
                json(200, JSONObject().put("connect_url", "${url.replaceFirst("http", "ws")}/v1/kiosk/push/socket?token=$token"))
            path == "heartbeat" -> {
                heartbeats += JSONObject(body)
                println("Portal stand-in: heartbeat $body")
                json(200, JSONObject().put("config_version", settings().getInt("version")))
            }
            path == "config" -> json(200, settings())
            else -> json(404, JSONObject().put("message", "Not found"))
        }
    }

    private fun pair(body: JSONObject): MockResponse {
        if (body.optString("code") != pairingCode) {
            return json(400, JSONObject().put("message", "Pairing code ${body.optString("code")} is not known"))
        }
        val issued = UUID.randomUUID().toString()
        token = issued
        devices++
        println("Portal stand-in: paired ${body.optString("device_name")} as device-$devices")
        return json(200, JSONObject()
            .put("device_token", issued)
            .put("device_id", "device-$devices")
            .put("store_public_id", storeName.lowercase().replace(Regex("[^a-z0-9]+"), "-")))
    }

    /** Every job file whose result has not been reported. */
    private fun pendingJobs(): List<JSONObject> = jobFiles().filter { !results.containsKey(it.nameWithoutExtension) }.map {
        JSONObject().put("id", it.nameWithoutExtension).put("document", JSONObject(it.readText()))
    }

    private fun jobFiles() = jobsDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }

    private fun settings(): JSONObject =
        if (settingsFile.exists()) JSONObject(settingsFile.readText()) else JSONObject().put("version", 0).put("config", JSONObject.NULL)

    /** Sends `work` when a job file appears and `config` when the settings file changes. */
    private fun watch() {
        var jobs = jobFiles().map { it.name }.toSet()
        var settings = settingsFile.takeIf { it.exists() }?.readText()
        while (true) {
            Thread.sleep(300)
            val nowJobs = jobFiles().map { it.name }.toSet()
            if ((nowJobs - jobs).isNotEmpty()) sockets.forEach { it.send("work") }
            jobs = nowJobs
            val nowSettings = settingsFile.takeIf { it.exists() }?.readText()
            if (nowSettings != settings) sockets.forEach { it.send("config") }
            settings = nowSettings
        }
    }

    private inner class Socket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { if (text == "ping") webSocket.send("pong") }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun unknownDevice() = json(401, JSONObject().put("message", "Unknown device"))

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
}

/** Starts the portal: `port pairing-code store-name jobs-dir settings-file`. */
fun main(args: Array<String>) {
    val portal = PortalStandIn(args[1], args[2], File(args[3]), File(args[4])).start(args[0].toInt())
    println("Portal stand-in at ${portal.url}, pairing code ${args[1]}")
    Thread.currentThread().join()
}
