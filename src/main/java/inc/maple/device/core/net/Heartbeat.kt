package inc.maple.device.core.net

import inc.maple.device.core.CoreState
import inc.maple.device.core.PrinterConfig
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns what the tablet knows about itself into a heartbeat body.
 *
 * Pure, so it can be tested without a device.
 */
object Heartbeat {
    @Throws(JSONException::class)
    fun body(
        state: CoreState,
        appVersion: String?,
        update: UpdateInfo?,
        /**
         * The config version this install is running. null omits the field.
         */
        appliedConfigVersion: Int? = null,
    ): String =
        JSONObject()
            .apply {
                if (appliedConfigVersion != null) put("applied_config_version", appliedConfigVersion)
                if (appVersion != null) put("app_version", appVersion)
                // With update info present, both fields are sent, as JSON null
                // when unknown; without it both are omitted.
                if (update != null) {
                    // JSONObject.NULL keeps the key present; putting a Kotlin null would remove
                    // it.
                    put("runtime_version", update.runtimeVersion ?: JSONObject.NULL)
                    put("update_id", update.updateId ?: JSONObject.NULL)
                }
                put("role", state.role.value)
                put(
                    "driver",
                    when ((state.printerConfig ?: PrinterConfig.DEFAULT).driver) {
                        PrinterConfig.InnerPrinter -> PrinterConfig.KIND_INNER
                        is PrinterConfig.NetworkEscPos -> PrinterConfig.KIND_NETWORK
                    },
                )
                put("printer_state", state.printer)
                state.lastJob?.let { last ->
                    put("last_job_at", Instant.ofEpochMilli(last.at).toString())
                    put("last_job_status", if (last.printed) "printed" else "failed")
                    // Cut to 500 characters; a null error is still sent as JSON null, so the key
                    // is present whenever there is a last job.
                    put("last_error", last.error?.take(MAX_ERROR_LENGTH) ?: JSONObject.NULL)
                }
            }
            .toString()

    /**
     * The config version from a heartbeat response, or null when it is
     * missing, null or the body cannot be read.
     */
    fun configVersion(responseBody: String): Int? =
        runCatching {
            // A value getInt cannot read as a number throws, and runCatching turns that into null.
            JSONObject(responseBody).takeIf { it.has("config_version") && !it.isNull("config_version") }
                ?.getInt("config_version")
        }.getOrNull()

    /** Longest last_error sent; keeps the payload small and bounded. */
    const val MAX_ERROR_LENGTH = 500
}
