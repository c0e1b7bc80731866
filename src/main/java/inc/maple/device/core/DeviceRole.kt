/*
 * Lists device roles with their string forms, and from parses a string back to a role, throwing on
 * an unknown one.
 */
package inc.maple.device.core

enum class DeviceRole(val value: String) {
  PRINTER("printer"),
  KIOSK("kiosk");

  companion object {
    fun from(value: String): DeviceRole =
      values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown role $value")

    val DEFAULT = PRINTER
  }
}
