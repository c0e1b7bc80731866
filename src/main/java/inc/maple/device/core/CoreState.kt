/*
 * Holds a snapshot of pairing, push connection, printer and last-job status, and toMap flattens it
 * into a string-keyed map with nested maps.
 */
package inc.maple.device.core

data class CoreState(
  val paired: Boolean,
  val deviceId: String?,
  val storeName: String?,
  val apiBaseUrl: String?,
  val running: Boolean,
  val push: String,                 // one of PUSH_*
  val printer: String,              // one of PRINTER_*
  val printerConfig: PrinterConfig?,
  val lastJob: LastJob?,
  val role: DeviceRole,
  val kioskUrl: String?,
) {
  data class LastJob(val id: String, val printed: Boolean, val at: Long, val error: String?, val confirmed: Boolean)

  fun toMap(): Map<String, Any?> = mapOf(
    "paired" to paired,
    "deviceId" to deviceId,
    "storeName" to storeName,
    "apiBaseUrl" to apiBaseUrl,
    "running" to running,
    "push" to push,
    "printer" to printer,
    "printerConfig" to printerConfig?.toMap(),
    "lastJob" to lastJob?.let {
      /**
       * The printed flag becomes "printed" or "failed", and the Long timestamp is sent as a
       * Double, so at=1500 gives 1500.0.
       */
      mapOf("id" to it.id, "status" to if (it.printed) "printed" else "failed", "at" to it.at.toDouble(), "error" to it.error, "confirmed" to it.confirmed)
    },
    "role" to role.value,
    "kioskUrl" to kioskUrl,
  )

  /**
   * These are the allowed values for the push and printer string fields.
   */
  companion object {
    const val PRINTER_READY = "ready"
    const val PRINTER_PAPER_OUT = "paper-out"
    const val PRINTER_ERROR = "error"
    const val PRINTER_UNKNOWN = "unknown"
    const val PUSH_CONNECTING = "connecting"
    const val PUSH_CONNECTED = "connected"
    const val PUSH_DOWN = "down"
    const val PUSH_OFF = "off"
  }
}
