/*
 * Keeps one push websocket open and turns its text messages into Listener calls. connect() asks
 * the API for a URL, opens the socket through an OkHttp client, and on any failure schedules
 * another connect() on the single scheduler thread. That thread runs every connect and retry and
 * pings every PING_SECONDS. The socket field marks the one live socket, and callbacks from any
 * other socket are ignored. start() queues the first connect; after stop() the scheduler is shut
 * down and no retry is queued.
 */
package inc.maple.device.core.net

import android.util.Log
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the push channel open while the service runs: asks the API for a
 * websocket URL, then listens for one-word hints ("work", "config").
 * Reconnects with a growing backoff whenever the socket is lost.
 *
 * The periodic pings double as the liveness check: if nothing is heard for
 * too long, the socket is treated as dead and dropped.
 */
class PushChannel(private val api: DeviceApi, private val listener: Listener) {

    interface Listener {
        fun onConnecting()
        fun onConnected()
        fun onWork()
        fun onConfig()
        /** The API reports push as switched off. */
        fun onOff()
        fun onDisconnected()
    }

    /**
     * Read and written only on the scheduler thread, so onOpen and dropped hand their changes to
     * it rather than touching it from OkHttp's callback thread.
     */
    private var retrySeconds = MIN_RETRY_SECONDS
    @Volatile private var socket: WebSocket? = null
    @Volatile private var lastHeardMillis = 0L
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * A read timeout of 0 turns OkHttp's idle cut-off off, leaving liveness to ping().
     */
    private val client = DeviceApiClient.http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    fun start() {
        scheduler.execute { connect() }
        scheduler.scheduleWithFixedDelay(
            { ping() }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
    }

    fun stop() {
        val old = socket
        socket = null
        // The socket is cleared before closing, so the onClosed that follows fails the identity
        // check in dropped and schedules no reconnect.
        old?.close(1000, "Service stopping")
        scheduler.shutdownNow()
    }

    private fun ping() {
        val s = socket ?: return
        // Heard at t=0: the pings at 30 and 60 s go out (60 ≤ 65), and at 90 s the socket is
        // cancelled; the resulting onFailure reaches dropped and reconnects.
        if (System.currentTimeMillis() - lastHeardMillis > PONG_TIMEOUT_MILLIS) {
            Log.w(TAG, "No pong from the push channel; dropping the socket")
            s.cancel()
            return
        }
        s.send(PING)
    }

    private fun connect() {
        listener.onConnecting()
        val url = try {
            val response = api.pushConnect()
            // Non-200 replies and exceptions all use the growing backoff.
            if (response.status != 200) {
                Log.w(TAG, "Push connect returned ${response.status}")
                listener.onDisconnected()
                retryLater(nextRetrySeconds())
                return
            }
            val json = JSONObject(response.body)
            // isNull is also true when the key is absent; push-off retries at a fixed 15 minutes
            // and leaves the backoff untouched.
            if (json.isNull("connect_url")) {
                listener.onOff()
                retryLater(PUSH_OFF_RETRY_SECONDS)
                return
            }
            json.getString("connect_url")
        } catch (e: IOException) {
            Log.w(TAG, "Push connect failed", e)
            listener.onDisconnected()
            retryLater(nextRetrySeconds())
            return
        } catch (e: JSONException) {
            Log.w(TAG, "Push connect failed", e)
            listener.onDisconnected()
            retryLater(nextRetrySeconds())
            return
        }

        // Reset before the socket is published so the next ping does not judge it by an earlier
        // connection's time.
        lastHeardMillis = System.currentTimeMillis()
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket !== socket) return
                lastHeardMillis = System.currentTimeMillis()
                if (!scheduler.isShutdown) scheduler.execute { retrySeconds = MIN_RETRY_SECONDS }
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== socket) return
                lastHeardMillis = System.currentTimeMillis()
                // Other texts, such as ping replies, only refresh lastHeardMillis.
                when (text) {
                    WORK -> listener.onWork()
                    CONFIG -> listener.onConfig()
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                dropped(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Push socket failed", t)
                dropped(webSocket)
            }
        })
    }

    // Both callbacks can fire for one event, so only the socket we still hold
    // may take us down — and the backoff keeps growing until a socket opens,
    // not until one dies.
    private fun dropped(webSocket: WebSocket) {
        if (webSocket !== socket) return
        socket = null
        listener.onDisconnected()
        if (!scheduler.isShutdown) {
            scheduler.execute { retryLater(nextRetrySeconds()) }
        }
    }

    /**
     * Returns the current delay, then doubles the stored one up to the cap: 5, 10, 20, 40, 80,
     * 160, then 300 (320 capped) until onOpen resets it to 5.
     */
    private fun nextRetrySeconds(): Long {
        val delay = retrySeconds
        retrySeconds = minOf(retrySeconds * 2, MAX_RETRY_SECONDS)
        return delay
    }

    private fun retryLater(seconds: Long) {
        // Checked so timers queued after stop() are skipped rather than handed to a shut-down
        // executor.
        if (!scheduler.isShutdown) {
            scheduler.schedule({ connect() }, seconds, TimeUnit.SECONDS)
        }
    }

    private companion object {
        const val TAG = "PushChannel"
        const val MIN_RETRY_SECONDS = 5L
        const val MAX_RETRY_SECONDS = 300L
        const val PING_SECONDS = 30L
        const val PONG_TIMEOUT_MILLIS = 65_000L
        const val PUSH_OFF_RETRY_SECONDS = 15 * 60L
        const val PING = "ping"
        const val WORK = "work"
        const val CONFIG = "config"
    }
}
