package inc.maple.device.core

import org.json.JSONObject

/**
 * The parsed hosted-config reply, the functional slice the native shell
 * acts on:
 *
 * ```
 * { "version": 7, "config": { "printer": {...}, "role": "kiosk", "kiosk_url": "https://…" } }
 * ```
 *
 * `config` may be `null`, which leaves [settings] `null`.
 */
internal data class RemoteConfig(
  val version: Int,
  val settings: Settings?,
) {
  data class Settings(
    val role: String,
    val kioskUrl: String?,
    val printer: PrinterConfig?,
  )

  /** The role the published settings require, given what is applied now. */
  fun roleConfig(current: RoleConfig): RoleConfig? {
    val settings = settings ?: return null
    /**
     * A published role without kiosk_url keeps the device's current kiosk URL.
     */
    return RoleConfig.of(settings.role, settings.kioskUrl ?: current.kioskUrl)
  }

  /** A newer configuration to apply. */
  data class Plan(
    val version: Int,
    val printer: PrinterConfig?,
    val role: RoleConfig?,
  )

  /**
   * What applying this configuration means for a device that has applied
   * version [appliedVersion] and is presenting [currentRole] with
   * [currentPrinter], or `null` when the published version is not newer.
   * Parts equal to current are `null`. A newer version whose config is
   * `null` yields an all-`null` plan.
   */
  fun plan(
    appliedVersion: Int,
    currentRole: RoleConfig,
    currentPrinter: PrinterConfig?,
  ): Plan? {
    /**
     * Same or older is ignored, e.g. applied 7 and published 7 gives null.
     */
    if (version <= appliedVersion) return null
    /**
     * A null config still yields a plan, so its version can be recorded.
     */
    val settings = settings ?: return Plan(version, null, null)
    val role = roleConfig(currentRole)
    return Plan(
      version = version,
      printer = settings.printer.takeIf { it != currentPrinter },
      role = role.takeIf { it != currentRole },
    )
  }

  companion object {
    /** A body that is not this shape throws [org.json.JSONException]. */
    fun parse(body: String): RemoteConfig {
      val json = JSONObject(body)
      val version = json.getInt("version")
      // A missing "config" key counts as null too.
      if (json.isNull("config")) return RemoteConfig(version, settings = null)
      val config = json.getJSONObject("config")
      val printerJson = config.optJSONObject("printer")
      return RemoteConfig(
        version = version,
        settings =
          Settings(
            role = config.getString("role"),
            kioskUrl =
              if (config.isNull("kiosk_url")) null else (config.optString("kiosk_url").ifEmpty { null }),
            printer =
              printerJson?.let {
                // This uses snake_case keys and "driver" as the kind string, unlike the stored
                // toJson shape. An invalid selection throws IllegalArgumentException here.
                PrinterConfig.from(
                  kind = it.getString("driver"),
                  host = if (it.isNull("host")) null else it.optString("host").ifEmpty { null },
                  port = if (it.has("port") && !it.isNull("port")) it.getInt("port") else null,
                  widthDots = it.getInt("width_dots"),
                )
              },
          ),
      )
    }
  }
}
