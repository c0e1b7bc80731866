package inc.maple.device.core

import android.content.Context

import inc.maple.device.core.print.InnerPrinterDriver
import inc.maple.device.core.print.NetworkEscPosDriver
import inc.maple.device.core.print.PrinterDriver

import org.json.JSONObject

/**
 * Which printer receipts go to, and its paper width.
 */
data class PrinterConfig(
  val driver: Driver,
  /** Print width in dots (384 or 576). */
  val widthDots: Int,
) {
  init {
    // Any other width throws here, so a stored config with such a width parses to no printer in
    // DeviceStore.
    require(widthDots == 384 || widthDots == 576) { "widthDots must be 384 or 576" }
  }

  /**
   * Sealed, so the `when` blocks below need no else branch.
   */
  sealed interface Driver

  /** The device's own built-in printer. */
  object InnerPrinter : Driver

  /** An ESC/POS LAN printer reached over TCP. */
  data class NetworkEscPos(val host: String, val port: Int = NetworkEscPosDriver.DEFAULT_PORT) : Driver

  fun createDriver(context: Context): PrinterDriver =
    when (val d = driver) {
      InnerPrinter -> InnerPrinterDriver(context)
      is NetworkEscPos -> NetworkEscPosDriver(d.host, d.port)
    }

  /** The map shape serialized by [toJson]. */
  fun toMap(): Map<String, Any?> {
    val driverMap =
      when (val d = driver) {
        InnerPrinter -> mapOf("kind" to KIND_INNER)
        is NetworkEscPos -> mapOf("kind" to KIND_NETWORK, "host" to d.host, "port" to d.port)
      }
    return mapOf("driver" to driverMap, "widthDots" to widthDots)
  }

  fun toJson(): String = JSONObject(toMap()).toString()

  companion object {
    const val KIND_INNER = "inner-printer"
    const val KIND_NETWORK = "network-escpos"

    /**
     * Starter setup: the built-in printer at 384 dots.
     */
    val DEFAULT: PrinterConfig = PrinterConfig(InnerPrinter, 384)

    /**
     * Builds a validated printer selection.
     *
     * @throws IllegalArgumentException if the selection is not ready to save.
     */
    fun from(kind: String, host: String?, port: Int?, widthDots: Int): PrinterConfig {
      val driver =
        when (kind) {
          KIND_INNER -> InnerPrinter
          KIND_NETWORK -> {
            val trimmedHost = host?.trim().orEmpty()
            require(trimmedHost.isNotEmpty()) { "Enter the printer's IP address" }
            // A missing port defaults to 9100; 0 or 70000 is rejected.
            val p = port ?: NetworkEscPosDriver.DEFAULT_PORT
            require(p in 1..65535) { "Port must be between 1 and 65535" }
            NetworkEscPos(trimmedHost, p)
          }
          else -> throw IllegalArgumentException("Unknown printer kind $kind")
        }
      // widthDots is checked by the init block, not here.
      return PrinterConfig(driver, widthDots)
    }

    /** Parses [toJson] output; throws if it no longer validates. */
    fun fromJson(json: String): PrinterConfig {
      val root = JSONObject(json)
      val driver = root.getJSONObject("driver")
      return from(
        kind = driver.getString("kind"),
        host = driver.optString("host").takeIf { it.isNotEmpty() },
        port = if (driver.has("port")) driver.getInt("port") else null,
        widthDots = root.getInt("widthDots"),
      )
    }
  }
}
