/*
 * Builds authenticated requests to the kiosk API and returns each reply as a status plus body
 * text. Every instance call goes through post or send, which add the JSON Accept header and the
 * device's bearer token, then execute runs it synchronously on the one shared OkHttpClient. Paths
 * come from url, which puts v1/kiosk under a base normally produced by parseBase. Pairing is a
 * companion call that sends no token and turns any non-200 reply into a PairingException.
 */
package inc.maple.device.core.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class DeviceApiClient(
    private val base: HttpUrl,
    private val deviceToken: String,
) : DeviceApi {
    @Throws(IOException::class)
    override fun claim(): ApiResponse = post(listOf("print-jobs", "claim"), null)

    @Throws(IOException::class)
    override fun report(
        jobId: String,
        body: String,
    ): ApiResponse = post(listOf("print-jobs", jobId, "result"), body)

    @Throws(IOException::class)
    override fun pushConnect(): ApiResponse = post(listOf("push", "connect"), null)

    @Throws(IOException::class)
    override fun heartbeat(body: String): ApiResponse = post(listOf("heartbeat"), body)

    @Throws(IOException::class)
    override fun config(): ApiResponse = send(Request.Builder().url(url(base, listOf("config"))).get())

    @Throws(IOException::class)
    fun bootstrap(): ApiResponse = send(Request.Builder().url(url(base, listOf("bootstrap"))).get())

    @Throws(IOException::class)
    private fun post(
        segments: List<String>,
        json: String?,
    ): ApiResponse =
        send(
            Request.Builder()
                .url(url(base, segments))
                .post((json ?: "").toRequestBody(JSON)),
        )

    /**
     * header replaces any earlier header of the same name, so each request carries exactly one
     * token.
     */
    @Throws(IOException::class)
    private fun send(builder: Request.Builder): ApiResponse =
        execute(
            builder
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $deviceToken")
                .build(),
        )

    companion object {
        private val JSON = "application/json".toMediaType()

        // 10-second timeouts; one client shared by every call.
        val http =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()

        /**
         * Resolves the kiosk API's root from the configured base URL.
         *
         * Empty path segments and a trailing `v1` segment are dropped, since
         * `v1/kiosk` is appended to every request; query and fragment are cleared.
         */
        fun parseBase(apiBaseUrl: String): HttpUrl? {
            // Input that does not parse as an http or https URL yields null rather than an
            // exception.
            val url = apiBaseUrl.trim().toHttpUrlOrNull() ?: return null
            val segments = url.pathSegments.filter { it.isNotEmpty() }.toMutableList()
            if (segments.lastOrNull() == "v1") {
                segments.removeAt(segments.size - 1)
            }
            val builder =
                url.newBuilder()
                    .query(null)
                    .fragment(null)
                    .encodedPath("/")
            for (s in segments) builder.addPathSegment(s)
            return builder.build()
        }

        internal fun url(
            base: HttpUrl,
            segments: List<String>,
        ): HttpUrl {
            // addPathSegment percent-encodes each segment, so a job id containing a slash stays
            // one segment: "a/b" becomes print-jobs/a%2Fb/result.
            val builder = base.newBuilder().addPathSegment("v1").addPathSegment("kiosk")
            for (s in segments) builder.addPathSegment(s)
            return builder.build()
        }

        /** Redeems a pairing code. Sent without a device token. */
        @Throws(IOException::class, PairingException::class, JSONException::class)
        fun pair(
            base: HttpUrl,
            code: String,
            deviceName: String?,
        ): Pairing {
            val body =
                JSONObject()
                    .put("code", code.trim())
                    .apply {
                        // A null or blank device name leaves the field out entirely.
                        if (!deviceName.isNullOrBlank()) put("device_name", deviceName)
                    }

            val request =
                Request.Builder()
                    .url(url(base, listOf("pair")))
                    .header("Accept", "application/json")
                    .post(body.toString().toRequestBody(JSON))
                    .build()

            val response = execute(request)
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (response.status != 200) throw PairingException(pairingError(response))

            // A missing or non-string field here throws JSONException to the caller.
            val json = JSONObject(response.body)
            return Pairing(
                deviceToken = json.getString("device_token"),
                deviceId = json.getString("device_id"),
                storePublicId = json.getString("store_public_id"),
            )
        }

        private fun pairingError(response: ApiResponse): String {
            // A non-empty server message wins; a body that is not JSON or has no message falls
            // back to the status text below.
            val message =
                runCatching { JSONObject(response.body).optString("message") }
                    .getOrNull()
                    ?.takeIf(String::isNotEmpty)
            return message ?: when (response.status) {
                400 -> "That pairing code is not valid. Check it, or get a new one."
                429 -> "Too many pairing attempts. Wait a minute and try again."
                else -> "Pairing failed (HTTP ${response.status})"
            }
        }

        // The status is not checked here, so non-2xx replies come back as ordinary responses; use
        // closes the response, and a null body becomes an empty string.
        @Throws(IOException::class)
        private fun execute(request: Request): ApiResponse =
            http.newCall(request).execute().use { response ->
                ApiResponse(response.code, response.body?.string() ?: "")
            }
    }
}
